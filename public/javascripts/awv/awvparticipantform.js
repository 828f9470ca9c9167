/*
 * The form of an AWV participant (views.html.awv.awvparticipantform): choosing a company
 * (companyId) fills its fields from data-params.companies, "- create company -" (-1) empties them
 * for a new one; deleting the chosen company (awv_participant_delete_company_button) notes it in
 * companiesToDelete and takes it out of the list. With errors in the company fields
 * (hasFormCompanyErrors) their section opens.
 */
(function ($) {
    'use strict';
    var params = BLUtils.params(document.currentScript);
    var fields = {companyNumber: 'number', companyName: 'name', companyStreet: 'street', companyPostbox: 'postbox',
        companyPostcode: 'postcode', companyTown: 'town', companyCountry: 'country', companyTenantId: 'tenantId'};

    function company(id) {
        return (params.companies || []).filter(function (c) {
            return String(c.id) === String(id);
        })[0];
    }

    $(function () {
        var select = $('#companyId');
        function fill() {
            var chosen = company(select.val());
            Object.keys(fields).forEach(function (id) {
                var field = $('#' + id);
                if (!field.prop('disabled') || field.is('select')) {
                    field.val(chosen && chosen[fields[id]] != null ? String(chosen[fields[id]]) : '');
                }
            });
            $('#delete_company_button').toggleClass('d-none', !chosen);
        }
        select.on('change', fill);
        $('#awv_participant_delete_company_button').on('click', function () {
            var id = select.val();
            if (company(id)) {
                var list = $('#companiesToDelete');
                list.val((list.val() ? list.val() + ',' : '') + id);
                select.find('option[value="' + id + '"]').remove();
                select.val('-1');
                fill();
            }
            BLUtils.hideModal('awv_participant_delete_company_modal');
        });
        if (params.hasFormCompanyErrors) {
            $('#awv_participant_company_details-collapse').addClass('show');
        }
    });
}(jQuery));
