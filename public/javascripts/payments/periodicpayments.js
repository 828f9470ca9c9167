/*
 * The standing orders (views.html.payments.periodicpayments). The orders checked in paymentsTable
 * enable save, delete, duplicate, move and print, are summed up in selection_info
 * (data-params.selectInfoMessage with 999 and AMOUNT) and go as "text" into the forms of the
 * actions (generate now, save, delete, duplicate, print; print and export overview take all
 * orders when none is checked) and as paymentIds into the move-to-folder dialog.
 */
(function ($) {
    'use strict';
    var params = BLUtils.params(document.currentScript);
    var infos = {};
    (params.paymentInfos || []).forEach(function (info) {
        infos[info.id] = info;
    });

    function ids() {
        return BLUtils.selectedIds('paymentsTable');
    }

    function counted(texts, count) {
        return texts ? (count === 1 ? texts.single : String(texts.multiple).replace('999', count)) : '';
    }

    function sums(selected) {
        var totals = {};
        selected.forEach(function (id) {
            var info = infos[id];
            if (info && info.amount != null) {
                var currency = info.currency || 'EUR';
                totals[currency] = (totals[currency] || 0) + Number(info.amount);
            }
        });
        return Object.keys(totals).map(function (currency) {
            return BLUtils.localAmount(totals[currency].toFixed(2)) + ' ' + currency;
        }).join(', ');
    }

    function send(formId, all) {
        var selected = ids();
        if (selected.length || all) {
            BLUtils.submitWith(formId, {text: selected.join(',')});
        } else {
            window.alert(BLUtils.text('select'));
        }
    }

    $(function () {
        BLUtils.onSelection('paymentsTable', function (selected) {
            var any = selected.length > 0;
            BLUtils.enable('#actions_menu_save_link, #actions_menu_delete_link, #actions_menu_duplicate_link, #actions_menu_print_link', any);
            BLUtils.enable('#actions_menu_movetofolder_link', any && !$('#actions_menu_movetofolder span[title]').attr('title'));
            $('#selection_info').toggleClass('d-none', !any).text(any ? String(params.selectInfoMessage || '').replace('999', selected.length).replace('AMOUNT', sums(selected)) : '');
            $('#prepare_delete_question_text').text(counted(params.reallyDeleteMessage, selected.length));
        });

        $('#generate_now_button').on('click', function () {
            send('periodicpayments_generate_form');
        });
        var links = {
            '#actions_menu_save_link': 'periodicpayments_save_form',
            '#actions_menu_duplicate_link': 'periodicpayments_duplicate_form',
            '#actions_menu_print_link': 'periodicpayments_print_form'
        };
        Object.keys(links).forEach(function (link) {
            $(link).on('click', function (event) {
                event.preventDefault();
                send(links[link]);
            });
        });
        $('#actions_menu_print_overview_link').on('click', function (event) {
            event.preventDefault();
            send('periodicpayments_printoverview_form', true);
        });
        $('#actions_menu_export_overview_link').on('click', function (event) {
            event.preventDefault();
            send('periodicpayments_exportoverview_form', true);
        });
        $('#payments_delete_form').on('submit', function () {
            var field = $(this).find('[name=text]');
            if (!field.length) {
                field = $('<input type="hidden" name="text">').appendTo(this);
            }
            field.val(ids().join(','));
        });
        $('#change_folder_modal').on('show.bs.modal', function () {
            var form = $('#folder_select_form');
            var field = form.find('[name=paymentIds]');
            if (!field.length) {
                field = $('<input type="hidden" name="paymentIds">').appendTo(form);
            }
            field.val(ids().join(','));
        });
    });
}(jQuery));
