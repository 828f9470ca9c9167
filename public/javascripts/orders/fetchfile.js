/*
 * Fetching a file (views.html.orders.fetchfile): the period (fromDate, toDate) is needed only when
 * fetching from a period (fromToFetch "true"); the BTF button beside the order type is offered
 * for EBICS 3.0 banks only (data-params.ebics3Banks).
 */
(function ($) {
    'use strict';
    var params = BLUtils.params(document.currentScript);
    var ebics3 = (params.ebics3Banks || []).map(String);
    $(function () {
        function update() {
            var period = $('#fromToFetch').val() === 'true';
            $('#fromDate_field').toggleClass('d-none', !period);
            $('#fetchordertype_btf_modify_button').toggleClass('d-none', ebics3.indexOf(String($('#bankId').val())) < 0);
        }
        $('#fromToFetch, #bankId').on('change', update);
        update();
    });
}(jQuery));
