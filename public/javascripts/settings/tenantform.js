/*
 * A tenant with its own bank (views.html.settings.tenantform): in the dialog that adds a user the
 * user ID is needed only for users that are not local (newUserIsLocalUser).
 */
(function ($) {
    'use strict';
    $(function () {
        var local = $('#newUserIsLocalUser');
        function update() {
            $('#newUserUserId').prop('disabled', local.is(':checked'));
        }
        local.on('change', update);
        update();
    });
}(jQuery));
