/*
 * A SEPA recipient (views.html.payments.separecipient): the bank name (field bank) follows the BIC,
 * or the IBAN when no BIC is given (Payments.findBankFromBic, Payments.bankNameForIban).
 */
(function ($) {
    'use strict';
    $(function () {
        var bank = $('#bank');
        function update() {
            var bic = String($('#bic').val() || '').trim();
            var iban = String($('#iban').val() || '').replace(/\s/g, '');
            var request = bic ? $.get(BLUtils.appUrl('/find/bankfrombic'), {bic: bic.toUpperCase()}, null, 'text')
                : iban ? $.get(BLUtils.appUrl('/payments/bankname'), {iban: iban.toUpperCase()}, null, 'text') : null;
            if (request) {
                request.done(function (name) {
                    bank.val(name || '');
                });
            }
        }
        if (bank.length && !$('#iban').prop('readonly')) {
            $('#iban, #bic').on('change', update);
        }
    });
}(jQuery));
