/*
 * An MT101 originator (views.html.payments.mt101originator): sending and receiving institute are
 * searched while typed (senderbic_search, receiverbic_search; Payments.findBics); the BICs of the
 * dropdowns are written by blutils.js.
 */
(function ($) {
    'use strict';
    $(function () {
        [['senderBic', 'senderbic_search'], ['receiverBic', 'receiverbic_search']].forEach(function (pair) {
            BLUtils.searchBox('#' + pair[0], pair[1], function (text) {
                return BLUtils.appUrl('/find/bic') + '?service=&search=' + encodeURIComponent(text);
            }, function (line) {
                return {label: line, value: line.split(' - ')[0]};
            }, function (bic) {
                $('#' + pair[0]).val(bic).trigger('change');
            });
        });
    });
}(jQuery));
