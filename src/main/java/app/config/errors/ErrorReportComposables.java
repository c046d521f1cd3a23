/*
 * Builds four f_2 values once, when the class is first loaded, and each pairs a fixed integer with
 * one of the shared singleton lambdas and false. The title and close entries reuse
 * ErrorReportDialogContent instances and the body and footer entries reuse ProfileValueHandler
 * instances, so every caller shares these same objects.
 */
package app.config.errors;

import app.composition.f_2;

public abstract class ErrorReportComposables {
    public static final f_2 errorTitleContent;
    public static final f_2 closeButtonContent;
    public static final f_2 reportBodyContent;
    public static final f_2 reportFooterContent;

    static {
        ErrorReportDialogContent titleContent = ErrorReportDialogContent.titleContent;
        errorTitleContent = new f_2(-1985278622, titleContent, false);
        ErrorReportDialogContent closeContent = ErrorReportDialogContent.closeContent;
        closeButtonContent = new f_2(801680897, closeContent, false);
        ProfileValueHandler bodyHandler = ProfileValueHandler.bodyContent;
        reportBodyContent = new f_2(957582645, bodyHandler, false);
        ProfileValueHandler footerHandler = ProfileValueHandler.footerContent;
        reportFooterContent = new f_2(97316179, footerHandler, false);
    }
}
