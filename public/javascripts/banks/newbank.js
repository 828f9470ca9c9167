/*
 * A new bank access (views.html.banks.newbank): a known bank chosen from the list
 * (select_bank_link_*) fills name, URL, host ID, hashes, country and icon; the users tab offers
 * only the users of the chosen tenant (data-tenant-<id>: their ids).
 */
(function ($) {
    'use strict';
    var script = document.currentScript;
    $(function () {
        $(document).on('click', '[id^=select_bank_link_]', function () {
            var data = $(this).data();
            var values = {bankname: data.name, url: data.url, hostId: data.hostid, e002Hash: data.e002hash, x002Hash: data.x002hash, countryCode: data.countrycode};
            Object.keys(values).forEach(function (id) {
                if (values[id] != null) {
                    $('#' + id).val(values[id]).trigger('change');
                }
            });
            var icon = $('[name=icon]');
            if (icon.length) {
                var value = data.icon && data.icon !== 'BL.ico' ? data.icon : $('#defaultIcon').val();
                icon.filter('[type=radio]').length ? icon.filter('[value="' + value + '"]').prop('checked', true) : icon.val(value).trigger('change');
            }
        });
        function users() {
            var list = script.getAttribute('data-tenant-' + $('#tenantId').val());
            var ids = list == null ? null : list.split(',');
            $('input[type=checkbox][name^="users["]').each(function () {
                var id = this.name.replace(/^users\[(\d+)\]$/, '$1');
                var shown = ids === null || ids.indexOf(id) >= 0;
                $(this).closest('.bl-form-field').toggleClass('d-none', !shown);
                if (!shown) {
                    this.checked = false;
                }
            });
        }
        $('#tenantId').on('change', users);
        users();
    });
}(jQuery));
