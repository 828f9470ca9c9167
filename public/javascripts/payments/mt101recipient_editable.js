/*
 * An MT101 recipient (views.html.payments.mt101recipient): the intermediary institute is searched
 * while typed (intermediaryBankCode_search; Payments.findBics).
 */
(function ($) {
    'use strict';
    $(function () {
        BLUtils.searchBox('#intermediaryBankCode', 'intermediaryBankCode_search', function (text) {
            return BLUtils.appUrl('/find/bic') + '?service=&search=' + encodeURIComponent(text);
        }, function (line) {
            return {label: line, value: line.split(' - ')[0]};
        }, function (bic) {
            $('#intermediaryBankCode').val(bic).trigger('change');
        });
    });
}(jQuery));
