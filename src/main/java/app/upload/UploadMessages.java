/*
 * Stores the upload page's message templates per language and picks a language from an
 * Accept-Language header value. MESSAGES maps a language code to a table from DNSRecordCallback
 * key to template text. resolveLanguage returns only codes that are keys of MESSAGES, or "en", so
 * its result can be passed straight to getMessage. getMessage falls back to the English table when
 * the language or key is missing, then fills in the "%s" placeholder.
 */
package app.upload;

import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public final class UploadMessages {

    /**
     * Typed as Object, so both methods cast it back to a Map. There are nine language tables, each
     * with the same six keys, and only the UPLOADED template has a "%s" placeholder.
     */
    public static final Object MESSAGES = MapsKt.mapOf(new Pair[] {
            new Pair("en", MapsKt.mapOf(new Pair[] {
                    new Pair(DNSRecordCallback.UPLOADED, "Uploaded %s."),
                    new Pair(DNSRecordCallback.NOT_FOUND, "Not found."),
                    new Pair(DNSRecordCallback.UPLOAD_FAILED, "Upload failed."),
                    new Pair(DNSRecordCallback.MISSING_BOUNDARY, "Missing multipart boundary."),
                    new Pair(DNSRecordCallback.NO_FILE, "No file uploaded."),
                    new Pair(DNSRecordCallback.BACK, "Back")
            })),
            new Pair("zh", MapsKt.mapOf(new Pair[] {
                    new Pair(DNSRecordCallback.UPLOADED, "已上传 %s。"),
                    new Pair(DNSRecordCallback.NOT_FOUND, "未找到。"),
                    new Pair(DNSRecordCallback.UPLOAD_FAILED, "上传失败。"),
                    new Pair(DNSRecordCallback.MISSING_BOUNDARY, "缺少 multipart 分隔符。"),
                    new Pair(DNSRecordCallback.NO_FILE, "没有上传任何文件。"),
                    new Pair(DNSRecordCallback.BACK, "返回")
            })),
            new Pair("ja", MapsKt.mapOf(new Pair[] {
                    new Pair(DNSRecordCallback.UPLOADED, "%s をアップロードしました。"),
                    new Pair(DNSRecordCallback.NOT_FOUND, "見つかりません。"),
                    new Pair(DNSRecordCallback.UPLOAD_FAILED, "アップロードに失敗しました。"),
                    new Pair(DNSRecordCallback.MISSING_BOUNDARY, "multipart の境界がありません。"),
                    new Pair(DNSRecordCallback.NO_FILE, "ファイルがアップロードされていません。"),
                    new Pair(DNSRecordCallback.BACK, "戻る")
            })),
            new Pair("ko", MapsKt.mapOf(new Pair[] {
                    new Pair(DNSRecordCallback.UPLOADED, "%s 을(를) 업로드했습니다."),
                    new Pair(DNSRecordCallback.NOT_FOUND, "찾을 수 없습니다."),
                    new Pair(DNSRecordCallback.UPLOAD_FAILED, "업로드에 실패했습니다."),
                    new Pair(DNSRecordCallback.MISSING_BOUNDARY, "multipart 경계가 없습니다."),
                    new Pair(DNSRecordCallback.NO_FILE, "업로드된 파일이 없습니다."),
                    new Pair(DNSRecordCallback.BACK, "뒤로")
            })),
            new Pair("ar", MapsKt.mapOf(new Pair[] {
                    new Pair(DNSRecordCallback.UPLOADED, "تم رفع %s."),
                    new Pair(DNSRecordCallback.NOT_FOUND, "غير موجود."),
                    new Pair(DNSRecordCallback.UPLOAD_FAILED, "فشل الرفع."),
                    new Pair(DNSRecordCallback.MISSING_BOUNDARY, "حد multipart مفقود."),
                    new Pair(DNSRecordCallback.NO_FILE, "لم يتم رفع أي ملف."),
                    new Pair(DNSRecordCallback.BACK, "رجوع")
            })),
            new Pair("de", MapsKt.mapOf(new Pair[] {
                    new Pair(DNSRecordCallback.UPLOADED, "%s hochgeladen."),
                    new Pair(DNSRecordCallback.NOT_FOUND, "Nicht gefunden."),
                    new Pair(DNSRecordCallback.UPLOAD_FAILED, "Upload fehlgeschlagen."),
                    new Pair(DNSRecordCallback.MISSING_BOUNDARY, "Multipart-Begrenzung fehlt."),
                    new Pair(DNSRecordCallback.NO_FILE, "Keine Datei hochgeladen."),
                    new Pair(DNSRecordCallback.BACK, "Zurück")
            })),
            new Pair("fr", MapsKt.mapOf(new Pair[] {
                    new Pair(DNSRecordCallback.UPLOADED, "%s téléversé."),
                    new Pair(DNSRecordCallback.NOT_FOUND, "Introuvable."),
                    new Pair(DNSRecordCallback.UPLOAD_FAILED, "Échec du téléversement."),
                    new Pair(DNSRecordCallback.MISSING_BOUNDARY, "Délimiteur multipart manquant."),
                    new Pair(DNSRecordCallback.NO_FILE, "Aucun fichier téléversé."),
                    new Pair(DNSRecordCallback.BACK, "Retour")
            })),
            new Pair("th", MapsKt.mapOf(new Pair[] {
                    new Pair(DNSRecordCallback.UPLOADED, "อัปโหลด %s แล้ว"),
                    new Pair(DNSRecordCallback.NOT_FOUND, "ไม่พบ"),
                    new Pair(DNSRecordCallback.UPLOAD_FAILED, "อัปโหลดไม่สำเร็จ"),
                    new Pair(DNSRecordCallback.MISSING_BOUNDARY, "ไม่มีตัวคั่น multipart"),
                    new Pair(DNSRecordCallback.NO_FILE, "ไม่ได้อัปโหลดไฟล์"),
                    new Pair(DNSRecordCallback.BACK, "ย้อนกลับ")
            })),
            new Pair("ru", MapsKt.mapOf(new Pair[] {
                    new Pair(DNSRecordCallback.UPLOADED, "%s загружен."),
                    new Pair(DNSRecordCallback.NOT_FOUND, "Не найдено."),
                    new Pair(DNSRecordCallback.UPLOAD_FAILED, "Не удалось загрузить."),
                    new Pair(DNSRecordCallback.MISSING_BOUNDARY, "Отсутствует разделитель multipart."),
                    new Pair(DNSRecordCallback.NO_FILE, "Файл не загружен."),
                    new Pair(DNSRecordCallback.BACK, "Назад")
            }))
    });

    /**
     * Tokens are tried in the order they are written, and q-weights are ignored. For example,
     * "fr;q=0.5, de" returns "fr", and "pt-BR, ja;q=0.8" skips the unknown "pt" and returns "ja".
     */
    @SuppressWarnings("unchecked")
    public static String resolveLanguage(String acceptLanguage) {
        // A missing header is treated as blank, so it falls through to the "en" default.
        if (acceptLanguage == null) {
            acceptLanguage = "";
        }
        if (!StringsKt.isBlank(acceptLanguage)) {
            // The -1 limit keeps empty tokens, such as the one after a trailing comma, and the
            // length check below skips them.
            String[] tokens = acceptLanguage.split(",", -1);
            for (String token : tokens) {
                // Anything after ';' is dropped; if there is no ';', the whole token is kept.
                // Lowercasing with Locale.US keeps locale-specific case rules out of the code
                // match.
                String code = StringsKt.substringBefore(token, ';', token).trim().toLowerCase(Locale.US);
                if (code.length() == 0) {
                    continue;
                }
                // only the primary language subtag is matched
                String primary = StringsKt.substringBefore(code, '-', code);
                // Regional or script variants such as "zh-TW" or "zh-Hans" resolve to "zh" here.
                if (primary.equals("zh")) {
                    return "zh";
                }
                // A token like "en-GB" matches through its primary subtag "en".
                if (((Map<?, ?>) MESSAGES).containsKey(primary)) {
                    return primary;
                }
            }
        }
        // This is reached for blank input and when no token names a stored language.
        return "en";
    }

    /**
     * If the language has no table, or its table lacks the key, the English template is used.
     * MapsKt.getValue throws NoSuchElementException if the key is absent from the English table as
     * well.
     */
    @SuppressWarnings("unchecked")
    public static String getMessage(String language, DNSRecordCallback key, String argument) {
        Map<String, Map<DNSRecordCallback, String>> all = (Map<String, Map<DNSRecordCallback, String>>) MESSAGES;
        Map<DNSRecordCallback, String> messages = all.get(language);
        String value = messages == null ? null : messages.get(key);
        if (value == null) {
            value = MapsKt.getValue(MapsKt.getValue(all, "en"), key);
        }
        // This is a literal replacement of every "%s", not String.format. For example, "de",
        // UPLOADED, "a.txt" gives "a.txt hochgeladen.". With a null argument the template comes
        // back with "%s" still in it.
        return argument == null ? value : value.replace("%s", argument);
    }
}
