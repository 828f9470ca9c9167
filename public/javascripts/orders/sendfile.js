/*
 * Sending a file (views.html.orders.sendfile): a SEPA file needs only the file, a CSV payment file
 * the bank, payment type and encoding, any other file the bank and its order type. The BTF button
 * beside the order type is offered for EBICS 3.0 banks only (data-params.ebics3Banks).
 */
(function ($) {
    'use strict';
    var params = BLUtils.params(document.currentScript);
    var ebics3 = (params.ebics3Banks || []).map(String);
    $(function () {
        function show(id, on) {
            $('#' + id + '_field').toggleClass('d-none', !on);
            $('#' + id).prop('disabled', !on);
        }
        function update() {
            var type = $('#sendFileType').val();
            var csv = type === 'CSV_FILE';
            var sepa = type === 'SEPA_FILE';
            show('bankId', !sepa);
            show('orderOrFileType', !sepa && !csv);
            show('pmtTypeName', csv);
            show('encoding', csv);
            $('#sendordertype_btf_modify_button').toggleClass('d-none', ebics3.indexOf(String($('#bankId').val())) < 0);
        }
        $('#sendFileType, #bankId').on('change', update);
        update();
    });
}(jQuery));
