/*
 * The sent orders (views.html.orders.sent). Rows are checked in sentTable; their ids end in "_c"
 * (cancellable) or "_r" (recallable). The selection enables cancel, callback and save, and its sum
 * is shown in selection_info. Cancel sends the ids to prepareCancelSent, or with quick signing
 * into the password dialog sent_cancelmodal; callback to prepareCallbackOrders; export to
 * exportOverview (no selection: all). Refresh fetches the customer protocols (updateLink).
 */
(function ($) {
    'use strict';
    var params = BLUtils.params(document.currentScript);
    var items = {};
    (params.senditems || []).forEach(function (item) {
        items[item.id] = item;
    });

    function ids() {
        return BLUtils.numericIds(BLUtils.selectedIds('sentTable')).join(',');
    }

    $(function () {
        BLUtils.onSelection('sentTable', function (selected) {
            var any = selected.length > 0;
            var cancellable = any && selected.every(function (id) {
                return /_c$/.test(id);
            });
            var recallable = any && selected.every(function (id) {
                return /_r$/.test(id) || (params.alwaysAllowCallback && /_c$/.test(id));
            });
            BLUtils.enable('#actions_menu_cancel', cancellable);
            BLUtils.enable('#actions_menu_callback_link', recallable);
            var save = $('#actions_menu_save_link');
            BLUtils.enable(save, any);
            save.attr('href', any ? String(save.data('linktemplate')).replace('999', ids()) : null);
            var amounts = BLUtils.numericIds(selected).filter(function (id) {
                return items[id] && items[id].amount;
            }).map(function (id) {
                return items[id].amount + '-' + (items[id].currency || 'EUR');
            });
            BLUtils.showSums(params.addDecimalsUrl, any ? amounts : [], '#selection_info', true);
        });

        $('#navbar-refresh-button').on('click', function () {
            $(this).prop('disabled', true).find('.bl-button-icon').addClass('fa-spin');
            $('#selection_info').removeClass('d-none').text(params.fetchingMessage || '');
            window.location.href = params.updateLink;
        });

        $('#actions_menu_cancel').on('click', function (event) {
            if ($(this).hasClass('disabled')) {
                return;
            }
            if (params.useQuickSign) {
                $('#sent_cancelmodal_form').find('[name=text]').remove();
                $('<input type="hidden" name="text">').val(ids()).appendTo('#sent_cancelmodal_form');
            } else {
                event.preventDefault();
                BLUtils.submitWith('actions_menu_cancel_form', {text: ids()});
            }
        });

        $('#actions_menu_callback_link').on('click', function (event) {
            event.preventDefault();
            if (!$(this).hasClass('disabled')) {
                BLUtils.submitWith('sent_callback_form', {text: ids()});
            }
        });

        $('#export_overview_link').on('click', function (event) {
            event.preventDefault();
            BLUtils.submitWith('export_overview_form', {text: ids()});
        });
    });
}(jQuery));
