/*
 * The login page (views.html.login.index): the cursor starts in the user name, or in the
 * password when the name is already filled in.
 */
(function ($) {
    'use strict';
    $(function () {
        var name = $('#username');
        (name.val() ? $('#password') : name).trigger('focus');
    });
}(jQuery));
