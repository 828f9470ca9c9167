/*
 * Importing payments (views.html.payments.paymentimport): shows the template name only for
 * templates, the schedule only for standing orders (unless read from the file), the payment type
 * and encoding that fit the file format (GENERAL_FILE or CSV_FILE), and with several tenants only
 * the folders of the chosen bank's tenant (data-banktenant_<bank id>, data-foldertenant_<folder id>).
 */
(function ($) {
    'use strict';
    var script = document.currentScript;
    $(function () {
        function show(id, on) {
            $('#' + id + '_field').toggleClass('d-none', !on);
        }
        function update() {
            var context = $('#paymentContextTypeName').val();
            var periodic = context === 'PERIODIC_PAYMENT';
            show('templateName', context === 'PAYMENT_TEMPLATE');
            show('readPeriodicParametersFromFile', periodic);
            $('.bl-periodic-parameters').toggleClass('d-none', !periodic || $('#readPeriodicParametersFromFile').is(':checked'));
            var csv = $('#fileFormat').val() === 'CSV_FILE';
            show('pmtTypeName', !csv);
            show('pmtTypeNameCsv', csv);
            show('encoding', csv);
            var tenant = script.getAttribute('data-banktenant_' + $('#bankId').val());
            $('#folderId option').each(function () {
                var folderTenant = script.getAttribute('data-foldertenant_' + this.value);
                var hidden = !!(tenant && folderTenant && folderTenant !== tenant);
                $(this).prop('hidden', hidden).prop('disabled', hidden);
            });
            if ($('#folderId option:selected').prop('disabled')) {
                $('#folderId').val($('#folderId option:not(:disabled)').first().val());
            }
        }
        $('#paymentContextTypeName, #readPeriodicParametersFromFile, #fileFormat, #bankId').on('change', update);
        update();
    });
}(jQuery));
