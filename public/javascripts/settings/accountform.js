/*
 * The form of an account (views.html.settings.accountform): keeps the open tab in the address, so
 * the edit and cancel links (data-params getEditButtonUrl, getCancelEditButtonUrl with TAB) return
 * to it.
 */
(function ($) {
    'use strict';
    var params = BLUtils.params(document.currentScript);
    $(function () {
        $('button[data-bs-toggle="tab"]').on('shown.bs.tab', function () {
            var tab = this.id.replace(/-tab$/, '');
            $('#edit_button').attr('href', (params.getEditButtonUrl || '').replace('TAB', tab));
            $('#no_edit_button').attr('href', (params.getCancelEditButtonUrl || '').replace('TAB', tab));
        });
    });
}(jQuery));
