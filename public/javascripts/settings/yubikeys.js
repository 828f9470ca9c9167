/*
 * The security keys of a user (views.html.settings.yubikeys): one key checked in yubikeysTable
 * enables "remove" (data-link, 999 for the key; not while data-forbidden is "true") and "edit
 * description" (its form's action carries 999 for the key).
 */
(function ($) {
    'use strict';
    $(function () {
        var form = $('#edit_description_prepare_question_form');
        var action = form.attr('action');
        BLUtils.onSelection('yubikeysTable', function (ids) {
            var one = ids.length === 1;
            var remove = $('#remove_button');
            BLUtils.enable(remove, one && String(remove.data('forbidden')) !== 'true');
            remove.attr('href', one ? String(remove.data('link')).replace('999', ids[0]) : null);
            BLUtils.enable('#actions_menu_edit_description', one);
            if (one && action) {
                form.attr('action', action.replace('999', ids[0]));
            }
        });
    });
}(jQuery));
