/*
 * A recipient's page (views.html.payments.editrecipient): "save" exports it (save_form), "convert"
 * turns a foreign recipient into a SEPA or foreign SEPA one (convert_form,
 * convert_sepa_foreign_form), "duplicate" copies it: with several tenants
 * (data-numberoftenants) into the tenant chosen in recipients_duplicate_modal, else at once.
 */
(function ($) {
    'use strict';
    var tenants = Number(document.currentScript.dataset.numberoftenants || 1);

    function on(selector, fn) {
        $(document).on('click', selector, function (event) {
            event.preventDefault();
            if (!$(this).hasClass('disabled') && !$(this).closest('.disabled').length) {
                fn();
            }
        });
    }

    $(function () {
        on('#save_button', function () {
            $('#save_form').trigger('submit');
        });
        on('#convert_button a', function () {
            $('#convert_form').trigger('submit');
        });
        on('#convert_sepa_foreign_button a', function () {
            $('#convert_sepa_foreign_form').trigger('submit');
        });
        on('#duplicate_button', function () {
            if (tenants > 1) {
                BLUtils.showModal('recipients_duplicate_modal');
            } else {
                $('#recipients_duplicate_form').trigger('submit');
            }
        });
    });
}(jQuery));
