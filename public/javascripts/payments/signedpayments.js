/*
 * The signed payments (views.html.payments.signedpayments): the payments checked in paymentsTable
 * are summed up (Application.addSumsWithCurrencyDecimals with data-params.payments) and go as
 * paymentIds into the move-to-folder dialog (folder_select_form).
 */
(function ($) {
    'use strict';
    var params = BLUtils.params(document.currentScript);
    var payments = {};
    (params.payments || []).forEach(function (payment) {
        payments[payment.id] = payment;
    });

    $(function () {
        var info = $('#selection_info');
        if (!info.length) {
            info = $('<div class="alert alert-info d-none" role="alert" id="selection_info"></div>').insertBefore($('#paymentsTable').closest('.card'));
        }
        BLUtils.onSelection('paymentsTable', function (ids) {
            BLUtils.showSums(params.addDecimalsUrl, ids.filter(function (id) {
                return payments[id] && payments[id].amount != null;
            }).map(function (id) {
                return payments[id].amount + '-' + (payments[id].currency || 'EUR');
            }), info, false);
        });
        $('#change_folder_modal').on('show.bs.modal', function () {
            var form = $('#folder_select_form');
            var field = form.find('[name=paymentIds]');
            if (!field.length) {
                field = $('<input type="hidden" name="paymentIds">').appendTo(form);
            }
            field.val(BLUtils.selectedIds('paymentsTable').join(','));
        });
    });
}(jQuery));
