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

    function bytesOf(text) {
        if (/^[0-9]+(,[0-9]+)*$/.test(text)) {
            return new Uint8Array(text.split(',').map(Number));
        }
        var b64 = text.replace(/-/g, '+').replace(/_/g, '/');
        var binary = atob(b64 + '==='.slice((b64.length + 3) % 4));
        return Uint8Array.from(binary, function (c) {
            return c.charCodeAt(0);
        });
    }

    function listOf(buffer) {
        return Array.prototype.join.call(new Uint8Array(buffer), ',');
    }

    $(function () {
        var options = JSON.parse(atob(script.dataset.register));
        var form = $('#' + script.dataset.form);
        $('#webauthn_start').on('click', function () {
            $('#webauthn_error').addClass('d-none');
            navigator.credentials.create({
                publicKey: {
                    challenge: bytesOf(options.challenge),
                    rp: options.rp,
                    user: {id: bytesOf(options.user.id), name: options.user.name, displayName: options.user.displayName},
                    pubKeyCredParams: [{type: 'public-key', alg: -7}, {type: 'public-key', alg: -257}],
                    attestation: 'none',
                    timeout: 120000
                }
            }).then(function (credential) {
                form.find('[name=attestationObject]').val(listOf(credential.response.attestationObject));
                form.find('[name=clientDataJSON]').val(listOf(credential.response.clientDataJSON));
                form.find('[name=credentialId]').val(credential.id);
                form.trigger('submit');
            }).catch(function () {
                $('#webauthn_error').removeClass('d-none');
            });
        });
    });
}(jQuery));
