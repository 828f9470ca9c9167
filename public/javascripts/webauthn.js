/*
 * Registers a security key (yubikeyAddWebAuthnView). data-register holds the options of
 * Yubikeys.buildWebAuthnScript (Base64 JSON: challenge, rp, user.id as comma separated bytes); the
 * browser's authenticator creates the credential, and its attestationObject and clientDataJSON (as
 * comma separated unsigned bytes, the form Yubikeys.convertString reads) and its id are posted with
 * the form data-form.
 */
(function ($) {
    'use strict';
    var script = document.currentScript;
    $(function () {
        var options = BLUtils.decode(script.dataset.register);
        var form = $('#' + script.dataset.form);
        $('#webauthn_start').on('click', function () {
            $('#webauthn_error').addClass('d-none');
            BLUtils.webAuthnRegister(options, form).then(function () {
                form.trigger('submit');
            }).catch(function () {
                $('#webauthn_error').removeClass('d-none');
            });
        });
    });
}(jQuery));
