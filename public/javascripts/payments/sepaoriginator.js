/*
 * A SEPA originator (views.html.payments.sepaoriginator): "address from bank data" (the banks'
 * HTD addresses, links select_bank_link_*) fills street, post code, town, region and country.
 */
(function ($) {
    'use strict';
    $(function () {
        $(document).on('click', '[id^=select_bank_link_]', function (event) {
            event.preventDefault();
            var data = $(this).data();
            var values = {street: data.street, postcode: data.postcode, town: data.city, subcountry: data.region, country: data.country};
            Object.keys(values).forEach(function (id) {
                if (values[id] != null && values[id] !== '') {
                    $('#' + id).val(values[id]).trigger('change');
                }
            });
        });
    });
}(jQuery));
