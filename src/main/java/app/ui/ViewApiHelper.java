/*
 * Static wrappers that each make a single call on an Android platform object. They build
 * ContentInfo and set its flags, link URI and extras, read and write the text value of view
 * translation requests and responses, clear render effects and mark a job as expedited. Apart from
 * fixing a constant argument they add no logic, and doNothing has an empty body.
 */
package app.ui;

import android.app.job.JobInfo;
import android.content.ClipData;
import android.graphics.RenderNode;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;
import android.view.autofill.AutofillId;
import android.view.translation.TranslationRequestValue;
import android.view.translation.TranslationResponseValue;
import android.view.translation.ViewTranslationRequest;
import android.view.translation.ViewTranslationResponse;
import platform.ViewNode;

/**
 * Wrappers around newer Android platform APIs.
 */
public abstract class ViewApiHelper {
    public static ContentInfo.Builder createContentInfoBuilder(ClipData first, int second) {
        return new ContentInfo.Builder(first, second);
    }

    public static void setContentFlags(ContentInfo.Builder receiver, int second) {
        receiver.setFlags(second);
    }

    public static void setLinkUri(ContentInfo.Builder receiver, Uri second) {
        receiver.setLinkUri(second);
    }

    public static void setContentExtras(ContentInfo.Builder receiver, Bundle second) {
        receiver.setExtras(second);
    }

    /**
     * Reads under the same "android:text" key that setTranslationValue writes. Changing one key
     * without the other would make the read and the write address different entries.
     */
    public static TranslationResponseValue getTranslatedText(ViewTranslationResponse receiver) {
        return receiver.getValue("android:text");
    }

    public static ViewTranslationRequest.Builder createTranslationRequestBuilder(AutofillId first, long second) {
        return new ViewTranslationRequest.Builder(first, second);
    }

    public static void setTranslationValue(ViewTranslationRequest.Builder receiver, TranslationRequestValue second) {
        receiver.setValue("android:text", second);
    }

    public static void doNothing() {
    }

    /**
     * Passes null to the receiver's setRenderEffect.
     */
    public static void clearViewRenderEffect(ViewNode receiver) {
        receiver.setRenderEffect(null);
    }

    /**
     * A null effect removes any render effect previously set on the node.
     */
    public static void clearRenderEffect(RenderNode receiver) {
        receiver.setRenderEffect(null);
    }

    /**
     * Always passes true; no method here sets expedited to false.
     */
    public static void setExpedited(JobInfo.Builder receiver) {
        receiver.setExpedited(true);
    }
}
