/*
 * The open payments (views.html.payments.openpayments). The payments checked in paymentsTable are
 * summed up in selection_info (Application.addSumsWithCurrencyDecimals with data-params.paymentInfos),
 * go as paymentIds into the move-to-folder dialog (folder_select_form) and give the title of the
 * dialog that changes several payments. After a sign attempt that needs corrections the question
 * sign_prepare_question_modal opens (showSignPrepareModal).
 */
(function ($) {
    'use strict';
    var params = BLUtils.params(document.currentScript);
    var infos = {};
    (params.paymentInfos || []).forEach(function (info) {
        infos[info.id] = info;
    });

    function counted(texts, count) {
        if (!texts) {
            return '';
        }
        return count === 0 ? texts.none : count === 1 ? texts.single : String(texts.multiple).replace('999', count);
    }

    $(function () {
        BLUtils.onSelection('paymentsTable', function (ids) {
            BLUtils.showSums(params.addDecimalsUrl, ids.filter(function (id) {
                return infos[id];
            }).map(function (id) {
                return infos[id].amount + '-' + (infos[id].currency || 'EUR');
            }), '#selection_info', false);
            $('#modify_payments_modal_title').text(counted(params.modifyPaymentsTitle, ids.length));
        });

        $('#change_folder_modal').on('show.bs.modal', function () {
            var form = $('#folder_select_form');
            var field = form.find('[name=paymentIds]');
            if (!field.length) {
                field = $('<input type="hidden" name="paymentIds">').appendTo(form);
            }
            field.val(BLUtils.selectedIds('paymentsTable').join(','));
        });

        if (params.showSignPrepareModal) {
            BLUtils.showModal('sign_prepare_question_modal');
        }
    });
}(jQuery));
