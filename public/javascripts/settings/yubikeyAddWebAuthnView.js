/*
 * Registering a security key when the program's address has changed (views.html.login.migration):
 * "add token" (add-token_button) lets the browser's authenticator create a credential for
 * data-params (Yubikeys.buildWebAuthnScript) and sends it with the form sendData; a failure shows
 * errorMsg.
 */
(function ($) {
    'use strict';
    var options = BLUtils.params(document.currentScript);
    $(function () {
        var error = $('#errorMsg').addClass('d-none');
        $('#add-token_button').on('click', function () {
            error.addClass('d-none');
            BLUtils.webAuthnRegister(options, '#sendData').then(function () {
                $('#sendData').trigger('submit');
            }).catch(function () {
                error.removeClass('d-none');
            });
        });
    });
}(jQuery));
