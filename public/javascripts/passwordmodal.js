/*
 * The password dialog (views.html.passwordmodal). Its script tag is "<id>_passwordmodal_js"; the
 * dialog opens with the page when data-show is "true" (or a field has an error). With security
 * keys (data-params: challenge, allowCredentials) the form is sent only after the key has signed
 * the challenge (credentialId, authenticatorData, clientDataJSON, signature), unless a one-time
 * password is given instead ("<id>_useOtp"). A failed signature shows "<id>errorMsg".
 */
(function ($) {
    'use strict';
    var script = document.currentScript;
    var id = script.id.replace(/_passwordmodal_js$/, '');
    var params = BLUtils.params(script);
    var show = script.dataset.show === 'true';

    $(function () {
        var modal = $('#' + id);
        var form = $('#' + id + '_form');
        if (!form.length) {
            form = modal.closest('form');
        }
        if (!form.length) {
            form = modal.find('form').first();
        }
        var error = $('#' + id + 'errorMsg').addClass('d-none').removeClass('invisible');
        var useOtp = form.find('[name=useOtp][type=checkbox]');
        var otp = form.find('[name=otp]');

        function otpWanted() {
            return (useOtp.length && useOtp.is(':checked')) || (otp.length && otp.val());
        }

        function toggleOtp() {
            if (useOtp.length) {
                otp.closest('.bl-form-field').toggleClass('d-none', !useOtp.is(':checked'));
            }
        }

        useOtp.on('change', toggleOtp);
        toggleOtp();

        modal.on('shown.bs.modal', function () {
            $('#' + id + '_password').trigger('focus');
        });

        form.on('submit', function (event) {
            if (!params.challenge || otpWanted() || form.data('signed')) {
                return;
            }
            event.preventDefault();
            error.addClass('d-none');
            BLUtils.webAuthnSign(params, form).then(function () {
                form.data('signed', true);
                form.trigger('submit');
            }).catch(function () {
                error.removeClass('d-none');
                form.find('[type=submit]').prop('disabled', false);
            });
        });

        if (show) {
            BLUtils.showModal(id);
        }
    });
}(jQuery));
