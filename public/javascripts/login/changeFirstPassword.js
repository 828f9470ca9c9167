/*
 * Changing the password at login (views.html.login.changeFirstPassword): the repetition
 * (confirmNewPassword) is marked while it differs from the new password.
 */
(function ($) {
    'use strict';
    $(function () {
        var confirm = $('#confirmNewPassword');
        function check() {
            var differs = confirm.val() !== '' && confirm.val() !== $('#newPassword').val();
            confirm.toggleClass('is-invalid', differs);
            confirm[0].setCustomValidity(differs ? ' ' : '');
        }
        if (confirm.length) {
            $('#newPassword, #confirmNewPassword').on('input', check);
        }
        $('#password').trigger('focus');
    });
}(jQuery));
