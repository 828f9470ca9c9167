/*
 * The personal preferences (views.html.settings.preferences): the password dialog opens again
 * when the change failed (data-show-passwordmodal); choosing other settings (settingsPage:
 * PERSONAL_SETTING, ADMIN_SETTING or a tenant id) opens their page.
 */
(function ($) {
    'use strict';
    var showModal = document.currentScript.dataset.showPasswordmodal === 'true';
    $(function () {
        if (showModal) {
            BLUtils.showModal('changepassword-modal');
        }
        $('#settingsPage').on('change', function () {
            var select = $(this);
            var value = select.val();
            if (value === 'PERSONAL_SETTING') {
                window.location.href = select.data('url-template-preferences');
                return;
            }
            var url = String(select.data('url-template-settings'));
            if (/^[0-9]+$/.test(value)) {
                url += (url.indexOf('?') < 0 ? '?' : '&') + 'tenantId=' + value;
            }
            window.location.href = url;
        });
    });
}(jQuery));
