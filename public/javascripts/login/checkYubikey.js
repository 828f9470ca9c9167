/*
 * The second login factor (views.html.login.checkYubikey, form sendData_form): with a security key
 * only (data-try_auto_submit "true") the form is sent at once, so that passwordmodal.js asks the
 * key; otherwise the cursor starts in the one-time password.
 */
(function ($) {
    'use strict';
    var autoSubmit = document.currentScript.dataset.try_auto_submit === 'true';
    $(function () {
        if (autoSubmit) {
            $('#sendData_form').trigger('submit');
        } else {
            $('#sendData_otp').trigger('focus');
        }
    });
}(jQuery));
