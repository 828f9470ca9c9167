/*
 * The payment filter dialog (views.html.payments.paymentfiltermodal): opens again when the sent
 * filter had errors (data-has-errors); "reset" empties its fields.
 */
(function ($) {
    'use strict';
    var hasErrors = document.currentScript.dataset.hasErrors === 'true';
    $(function () {
        if (hasErrors) {
            BLUtils.showModal('payment_filter_modal');
        }
        $('#payment_filter_reset_button').on('click', function () {
            var form = $(this).closest('form');
            form.find('input[type=text], input[type=number], input:not([type])').val('');
            form.find('select').each(function () {
                this.selectedIndex = 0;
            }).trigger('change');
        });
    });
}(jQuery));
