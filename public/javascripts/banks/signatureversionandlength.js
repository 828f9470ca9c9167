/*
 * Signature version and key length (views.html.banks.signatureversionandlength): choosing a
 * version puts its default key length (data-sigkeylength-<version> of the length field) into the
 * length field.
 */
(function ($) {
    'use strict';
    $(function () {
        $('#signatureVersion').on('change', function () {
            var length = $('#sigKeyLength');
            var value = length.attr('data-sigkeylength-' + String(this.value).toLowerCase());
            if (value) {
                length.val(value);
            }
        });
    });
}(jQuery));
