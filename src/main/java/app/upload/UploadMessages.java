package app.upload;

import com.CalreZa.KLNEKit.AdapterSocket.Factory.StringOps;

import helpers.ConfigHelpers;

import java.util.Locale;
import java.util.Map;

import app.collections.MapFactory;

import pairs.KeyValuePair;

import strings.StringComparisons;
import strings.StringUtils;

public final class UploadMessages {

    /**
     * Outer keys are the codes resolveLanguage may return. Each table maps every key to a
     * template, and UPLOADED carries one %s filled by getMessage. "en" must stay complete because
     * getMessage falls back to it for any missing language or key.
     */
    public static final Object MESSAGES = MapFactory.ofPairs(new KeyValuePair[] {
            new KeyValuePair("en", MapFactory.ofPairs(new KeyValuePair[] {
                    new KeyValuePair(DNSRecordCallback.UPLOADED, "Uploaded %s."),
                    new KeyValuePair(DNSRecordCallback.NOT_FOUND, "Not found."),
                    new KeyValuePair(DNSRecordCallback.UPLOAD_FAILED, "Upload failed."),
                    new KeyValuePair(DNSRecordCallback.MISSING_BOUNDARY, "Missing multipart boundary."),
                    new KeyValuePair(DNSRecordCallback.NO_FILE, "No file uploaded."),
                    new KeyValuePair(DNSRecordCallback.BACK, "Back")
            })),
            new KeyValuePair("zh", MapFactory.ofPairs(new KeyValuePair[] {
                    new KeyValuePair(DNSRecordCallback.UPLOADED, "已上传 %s。"),
                    new KeyValuePair(DNSRecordCallback.NOT_FOUND, "未找到。"),
                    new KeyValuePair(DNSRecordCallback.UPLOAD_FAILED, "上传失败。"),
                    new KeyValuePair(DNSRecordCallback.MISSING_BOUNDARY, "缺少 multipart 分隔符。"),
                    new KeyValuePair(DNSRecordCallback.NO_FILE, "没有上传任何文件。"),
                    new KeyValuePair(DNSRecordCallback.BACK, "返回")
            })),
            new KeyValuePair("ja", MapFactory.ofPairs(new KeyValuePair[] {
                    new KeyValuePair(DNSRecordCallback.UPLOADED, "%s をアップロードしました。"),
                    new KeyValuePair(DNSRecordCallback.NOT_FOUND, "見つかりません。"),
                    new KeyValuePair(DNSRecordCallback.UPLOAD_FAILED, "アップロードに失敗しました。"),
                    new KeyValuePair(DNSRecordCallback.MISSING_BOUNDARY, "multipart の境界がありません。"),
                    new KeyValuePair(DNSRecordCallback.NO_FILE, "ファイルがアップロードされていません。"),
                    new KeyValuePair(DNSRecordCallback.BACK, "戻る")
            })),
            new KeyValuePair("ko", MapFactory.ofPairs(new KeyValuePair[] {
                    new KeyValuePair(DNSRecordCallback.UPLOADED, "%s 을(를) 업로드했습니다."),
                    new KeyValuePair(DNSRecordCallback.NOT_FOUND, "찾을 수 없습니다."),
                    new KeyValuePair(DNSRecordCallback.UPLOAD_FAILED, "업로드에 실패했습니다."),
                    new KeyValuePair(DNSRecordCallback.MISSING_BOUNDARY, "multipart 경계가 없습니다."),
                    new KeyValuePair(DNSRecordCallback.NO_FILE, "업로드된 파일이 없습니다."),
                    new KeyValuePair(DNSRecordCallback.BACK, "뒤로")
            })),
            new KeyValuePair("ar", MapFactory.ofPairs(new KeyValuePair[] {
                    new KeyValuePair(DNSRecordCallback.UPLOADED, "تم رفع %s."),
                    new KeyValuePair(DNSRecordCallback.NOT_FOUND, "غير موجود."),
                    new KeyValuePair(DNSRecordCallback.UPLOAD_FAILED, "فشل الرفع."),
                    new KeyValuePair(DNSRecordCallback.MISSING_BOUNDARY, "حد multipart مفقود."),
                    new KeyValuePair(DNSRecordCallback.NO_FILE, "لم يتم رفع أي ملف."),
                    new KeyValuePair(DNSRecordCallback.BACK, "رجوع")
            })),
            new KeyValuePair("de", MapFactory.ofPairs(new KeyValuePair[] {
                    new KeyValuePair(DNSRecordCallback.UPLOADED, "%s hochgeladen."),
                    new KeyValuePair(DNSRecordCallback.NOT_FOUND, "Nicht gefunden."),
                    new KeyValuePair(DNSRecordCallback.UPLOAD_FAILED, "Upload fehlgeschlagen."),
                    new KeyValuePair(DNSRecordCallback.MISSING_BOUNDARY, "Multipart-Begrenzung fehlt."),
                    new KeyValuePair(DNSRecordCallback.NO_FILE, "Keine Datei hochgeladen."),
                    new KeyValuePair(DNSRecordCallback.BACK, "Zurück")
            })),
            new KeyValuePair("fr", MapFactory.ofPairs(new KeyValuePair[] {
                    new KeyValuePair(DNSRecordCallback.UPLOADED, "%s téléversé."),
                    new KeyValuePair(DNSRecordCallback.NOT_FOUND, "Introuvable."),
                    new KeyValuePair(DNSRecordCallback.UPLOAD_FAILED, "Échec du téléversement."),
                    new KeyValuePair(DNSRecordCallback.MISSING_BOUNDARY, "Délimiteur multipart manquant."),
                    new KeyValuePair(DNSRecordCallback.NO_FILE, "Aucun fichier téléversé."),
                    new KeyValuePair(DNSRecordCallback.BACK, "Retour")
            })),
            new KeyValuePair("th", MapFactory.ofPairs(new KeyValuePair[] {
                    new KeyValuePair(DNSRecordCallback.UPLOADED, "อัปโหลด %s แล้ว"),
                    new KeyValuePair(DNSRecordCallback.NOT_FOUND, "ไม่พบ"),
                    new KeyValuePair(DNSRecordCallback.UPLOAD_FAILED, "อัปโหลดไม่สำเร็จ"),
                    new KeyValuePair(DNSRecordCallback.MISSING_BOUNDARY, "ไม่มีตัวคั่น multipart"),
                    new KeyValuePair(DNSRecordCallback.NO_FILE, "ไม่ได้อัปโหลดไฟล์"),
                    new KeyValuePair(DNSRecordCallback.BACK, "ย้อนกลับ")
            })),
            new KeyValuePair("ru", MapFactory.ofPairs(new KeyValuePair[] {
                    new KeyValuePair(DNSRecordCallback.UPLOADED, "%s загружен."),
                    new KeyValuePair(DNSRecordCallback.NOT_FOUND, "Не найдено."),
                    new KeyValuePair(DNSRecordCallback.UPLOAD_FAILED, "Не удалось загрузить."),
                    new KeyValuePair(DNSRecordCallback.MISSING_BOUNDARY, "Отсутствует разделитель multipart."),
                    new KeyValuePair(DNSRecordCallback.NO_FILE, "Файл не загружен."),
                    new KeyValuePair(DNSRecordCallback.BACK, "Назад")
            }))
    });

    @SuppressWarnings("unchecked")
    public static String resolveLanguage(String acceptLanguage) {
        // Null is handled like an empty header and ends up as "en".
        if (acceptLanguage == null) {
            acceptLanguage = "";
        }
        if (!StringComparisons.isBlank(acceptLanguage)) {
            Iterable<String> tokens = (Iterable<String>) StringComparisons.split(acceptLanguage, new char[] {','}, 6);
            // Entries are tried in header order and q-values are ignored. The first supported
            // entry wins, so "fr;q=0.1, de" gives "fr".
            for (String token : tokens) {
                // Any parameters after ';' are dropped, and the code is lower-cased with Locale.US
                // so matching does not depend on the default locale.
                String code = (String) ConfigHelpers.lowerCase(Locale.US, "US",
                        StringOps.substringBefore(token, ';', token), Locale.US, "toLowerCase(...)");
                // Empty entries, for example from ",," or a bare ";q=1", are skipped.
                if (code.length() == 0) {
                    continue;
                }
                // only the primary language subtag is matched
                String primary = StringComparisons.substringBefore(code, '-', code);
                // Every Chinese variant, such as zh-tw or zh-hans-cn, resolves to the single zh
                // table.
                if (primary.equals("zh")) {
                    return "zh";
                }
                // An unsupported primary subtag such as "es" is passed over, and the next entry is
                // tried.
                if (((Map<?, ?>) MESSAGES).containsKey(primary)) {
                    return primary;
                }
            }
        }
        // Reached for a null or blank header, or when no entry names a supported language.
        return "en";
    }

    @SuppressWarnings("unchecked")
    public static String getMessage(String language, DNSRecordCallback key, String argument) {
        // The casts hold because MESSAGES is built only from the literal pairs above.
        Map<String, Map<DNSRecordCallback, String>> all = (Map<String, Map<DNSRecordCallback, String>>) MESSAGES;
        Map<DNSRecordCallback, String> messages = all.get(language);
        // An unknown language gives no table, and a missing key gives null. Both fall back to the
        // English text.
        String value = messages == null ? null : messages.get(key);
        if (value == null) {
            value = (String) MapFactory.requireValue(key, (Map) MapFactory.requireValue("en", all));
        }
        // A null argument returns the template with %s left in place. Otherwise ("de", UPLOADED,
        // "a.txt") gives "a.txt hochgeladen."
        return argument == null ? value : StringUtils.replace(value, "%s", argument);
    }
}
