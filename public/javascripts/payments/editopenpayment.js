/*
 * The action bar of an open payment (views.html.payments.editopenpaymentfunctions). Outside edit
 * mode (data-notediting "true") sign, save, duplicate and print send their forms, and "transform
 * to ..." sends the payment form update_form to the address in its attribute formaction_<type>.
 * With data-showsignpreparemodal "true" the question to fix the payment before signing opens.
 */
(function ($) {
    'use strict';
    var data = document.currentScript.dataset;
    $(function () {
        if (data.showsignpreparemodal === 'true') {
            BLUtils.showModal('sign_prepare_question_modal');
        }
        if (data.notediting !== 'true') {
            return;
        }
        var forms = {
            '#sign_button': 'openpayments_sign_form',
            '#save_button a': 'save_form',
            '#duplicate_button a': 'duplicate_form',
            '#actions_menu_print a': 'openpayments_print_form'
        };
        Object.keys(forms).forEach(function (selector) {
            $(selector).on('click', function (event) {
                event.preventDefault();
                $('#' + forms[selector]).trigger('submit');
            });
        });
        ['cct', 'ccu', 'cip'].forEach(function (type) {
            $('#trans_' + type + '_button a').on('click', function (event) {
                event.preventDefault();
                var form = $('#update_form');
                form.attr('action', form.attr('formaction_' + type)).trigger('submit');
            });
        });
    });
}(jQuery));
