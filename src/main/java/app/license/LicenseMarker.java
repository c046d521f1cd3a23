/*
 * Interface that declares no methods, so implementing it adds only the type.
 */
package app.license;

public interface LicenseMarker {
}
