/*
 * Postbar (Austrian cash payment) fields of a payment or recipient: the SMS number is only for
 * pay-off by SMS and the post code only for pay-off at a post office (payOffMode PayOffSms,
 * PayOffPostPlz); the earliest-payment and store-until dates only when their boxes are checked.
 */
(function ($) {
    'use strict';
    $(function () {
        function field(id, on) {
            var input = $('#' + id);
            if (!input.prop('readonly') || input.data('bl-toggled')) {
                input.prop('readonly', !on).data('bl-toggled', true);
            }
        }
        function update() {
            var mode = $('#payOffMode').val();
            if ($('#payOffMode').length && !$('#payOffMode').prop('disabled')) {
                field('smsNumber', !mode || mode === 'PayOffSms');
                field('postPlz', !mode || mode === 'PayOffPostPlz');
            }
            [['earliestPayment', 'earliestPaymentDate'], ['storeUntil', 'storeUntilDate']].forEach(function (pair) {
                var box = $('#' + pair[0]);
                if (box.length && !box.prop('disabled')) {
                    field(pair[1], box.is(':checked'));
                }
            });
        }
        $('#payOffMode, #earliestPayment, #storeUntil').on('change', update);
        update();
    });
}(jQuery));
