/*
 * The balance lists (views.html.cm.balancelists). In the dialogs that create or edit a group of
 * accounts (newgroupform, editgroupform) the checked folders (folder_<id>) and accounts
 * (acc_<id>) go, comma separated, into the fields folders and accounts; only those of the chosen
 * tenant are offered (attribute tenant); the edit dialog starts with the group's own selection
 * (originalvalue). "Reset" in the dates dialog sends it empty, which shows the default period.
 */
(function ($) {
    'use strict';
    $(function () {
        $('#newgroupform, #editgroupform').each(function () {
            var form = $(this);
            var accounts = form.find('[name=accounts]');
            var folders = form.find('[name=folders]');
            function preset(field, prefix) {
                var ids = String(field.val() || field.attr('originalvalue') || '').split(',');
                ids.forEach(function (id) {
                    if (id) {
                        form.find('#' + prefix + id).prop('checked', true);
                    }
                });
            }
            preset(accounts, 'acc_');
            preset(folders, 'folder_');
            function tenant() {
                var select = form.find('[name=tenantId]');
                var value = select.val();
                form.find('.checkbox[tenant]').each(function () {
                    var other = value && $(this).attr('tenant') !== value;
                    $(this).toggleClass('d-none', !!other);
                    if (other) {
                        $(this).find('input').prop('checked', false);
                    }
                });
            }
            form.find('[name=tenantId]').on('change', tenant);
            tenant();
            form.on('submit', function () {
                function ids(prefix) {
                    return form.find('input[type=checkbox][id^=' + prefix + ']:checked').map(function () {
                        return this.id.substring(prefix.length);
                    }).get().join(',');
                }
                accounts.val(ids('acc_'));
                folders.val(ids('folder_'));
            });
        });
        $('#balancelists_dates_reset_button').on('click', function () {
            var form = $(this).closest('form');
            form.find('[name=dateFrom], [name=dateCount]').val('');
            form.trigger('submit');
        });
    });
}(jQuery));
