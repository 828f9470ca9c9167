/*
 * A foreign (DTAZV) recipient (views.html.payments.dtazvrecipient): an empty bank name is filled
 * from the BIC or German bank code (Payments.findBankFromBic, Payments.findBankFromBlz).
 */
(function ($) {
    'use strict';
    $(function () {
        $('#bankCode').on('change', function () {
            var code = String(this.value || '').replace(/\s/g, '').toUpperCase();
            if (!code || $('#bankName').val() || $('#bankName').prop('readonly')) {
                return;
            }
            var request = /^[0-9]{8}$/.test(code) ? $.get(BLUtils.appUrl('/find/bankfromblz'), {blz: code}, null, 'text')
                : $.get(BLUtils.appUrl('/find/bankfrombic'), {bic: code}, null, 'text');
            request.done(function (name) {
                if (name) {
                    $('#bankName').val(name.substring(0, 35));
                }
            });
        });
    });
}(jQuery));
