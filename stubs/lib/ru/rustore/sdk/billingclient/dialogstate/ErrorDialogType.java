// Stand-in for the RuStore billing SDK (not served by any registry): only the members that the SDK parts
// kept in the first commit (ru/rustore/**) call. No RuStore app runs here.
package ru.rustore.sdk.billingclient.dialogstate;

public enum ErrorDialogType {
    DownloadRuStore, UpdateRuStore, AuthorizeRuStore
}
