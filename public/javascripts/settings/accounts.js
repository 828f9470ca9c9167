/*
 * The accounts (views.html.settings.accounts): the accounts checked in accountsTable (ids of
 * accounts from the bank's data end in "_x") enable delete,
 * whose question page (Accounts.deleteQuestion) gets them as "text"; selection_info counts them
 * (data-params.selectedAccounts, 999); the filter's reset button switches the filter off.
 */
(function ($) {
    'use strict';
    var params = BLUtils.params(document.currentScript);
    $(function () {
        var table = 'accountsTable';
        BLUtils.onSelection(table, function (ids) {
            BLUtils.enable('#accounts_delete', ids.length > 0);
            $('#selection_info').toggleClass('d-none', ids.length === 0).text(String(params.selectedAccounts || '').replace('999', ids.length));
        });
        $('#accounts_delete').on('click', function () {
            var ids = BLUtils.selectedIds(table);
            if (ids.length) {
                BLUtils.submitWith('delete_prepare_form', {text: BLUtils.numericIds(ids).join(',')});
            }
        });
        $('#filter_reset_button').on('click', function () {
            window.location.href = $(this).closest('form').attr('action');
        });
    });
}(jQuery));
