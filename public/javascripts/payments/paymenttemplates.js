/*
 * The payment templates (views.html.payments.paymenttemplates). The templates checked in
 * paymentsTable enable generate, delete, duplicate and move, are summed up in selection_info
 * (selectInfoMessage with 999 and AMOUNT), set the texts of the dialogs by their number and go
 * into the forms: "text" for delete and duplicate, paymentIds for generate and move-to-folder.
 */
(function ($) {
    'use strict';
    var params = BLUtils.params(document.currentScript);
    var infos = {};
    (params.payments || []).forEach(function (info) {
        infos[info.id] = info;
    });

    function ids() {
        return BLUtils.selectedIds('paymentsTable');
    }

    function counted(texts, count) {
        return texts ? (count === 1 ? texts.single : String(texts.multiple).replace('999', count)) : '';
    }

    function field(form, name, value) {
        form = $(form);
        var input = form.find('[name=' + name + ']');
        if (!input.length) {
            input = $('<input type="hidden">').attr('name', name).appendTo(form);
        }
        input.val(value);
    }

    function sums(selected) {
        var totals = {};
        selected.forEach(function (id) {
            var info = infos[id];
            if (info && info.amount != null) {
                totals[info.currency || 'EUR'] = (totals[info.currency || 'EUR'] || 0) + Number(info.amount);
            }
        });
        return Object.keys(totals).map(function (currency) {
            return BLUtils.localAmount(totals[currency].toFixed(2)) + ' ' + currency;
        }).join(', ');
    }

    $(function () {
        BLUtils.onSelection('paymentsTable', function (selected) {
            var any = selected.length > 0;
            BLUtils.enable('#payment_template_generate_button, #payment_template_delete_button_link, #actions_menu_duplicate_link', any);
            BLUtils.enable('#actions_menu_movetofolder_link', any && !$('#actions_menu_movetofolder span[title]').attr('title'));
            $('#selection_info').toggleClass('d-none', !any).text(any ? String(params.selectInfoMessage || '').replace('999', selected.length).replace('AMOUNT', sums(selected)) : '');
            $('#payment_template_delete_modal_title').text(counted(params.deleteMessage, selected.length));
            $('#payment_template_delete_modal_text').text(counted(params.deleteQuestionMessage, selected.length));
            $('#payment_template_generate_modal_text').text(counted(params.selectFolderMessage, selected.length));
        });
        $('#payment_template_delete_form').on('submit', function () {
            field(this, 'text', ids().join(','));
        });
        $('#generate_payment_form').on('submit', function () {
            field(this, 'paymentIds', ids().join(','));
        });
        $('#actions_menu_duplicate_link').on('click', function (event) {
            event.preventDefault();
            if (ids().length) {
                BLUtils.submitWith('paymenttemplates_duplicate_form', {text: ids().join(',')});
            }
        });
        $('#change_folder_modal').on('show.bs.modal', function () {
            field('#folder_select_form', 'paymentIds', ids().join(','));
        });
    });
}(jQuery));
