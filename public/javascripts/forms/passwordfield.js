/*
 * A password field (views.html.forms.password): the eye button "<id>_toggle" shows and hides the
 * password (data-form_field_html_id is the field's id).
 */
(function ($) {
    'use strict';
    var id = document.currentScript.dataset.form_field_html_id;
    $(function () {
        var button = $('#' + id + '_toggle');
        button.on('click', function () {
            var field = $('#' + id);
            var hidden = field.attr('type') === 'password';
            field.attr('type', hidden ? 'text' : 'password');
            $('#' + id + '_eye').toggleClass('fa-eye-slash', !hidden).toggleClass('fa-eye', hidden);
            var title = button.data(hidden ? 'template-hide' : 'template-show');
            button.attr('title', title).attr('data-bs-original-title', title);
        });
    });
}(jQuery));
