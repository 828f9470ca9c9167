/*
 * Signed or cancelled VEU orders (views.html.orders.deshistory): the orders checked in
 * des_history_table go into the save and print links and are summed up in selection_info;
 * refresh fetches the customer protocols from the banks (refreshLink) and shows the list again.
 */
(function ($) {
    'use strict';
    var params = BLUtils.params(document.currentScript);
    var infos = {};
    (params.paymentInfos || []).forEach(function (info) {
        infos[info.id] = info;
    });
    $(function () {
        BLUtils.onSelection('des_history_table', function (ids) {
            BLUtils.linkIds('#deshistory_save_button, #deshistory_print_button', ids);
            BLUtils.showSums(params.addDecimalsUrl, ids.filter(function (id) {
                return infos[id] && infos[id].amount;
            }).map(function (id) {
                return infos[id].amount + '-' + (infos[id].currency || 'EUR');
            }), '#selection_info', true);
        });
        $('#menu_refresh_button').on('click', function () {
            $(this).prop('disabled', true).find('.bl-button-icon').addClass('fa-spin');
            $('#selection_info').removeClass('d-none').text(params.fetchingMessage || '');
            $.get(params.refreshLink).always(function () {
                window.location.href = params.indexLink;
            });
        });
    });
}(jQuery));
