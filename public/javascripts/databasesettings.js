/*
 * The database connection form (views.html.databasesettings): choosing a database type puts the
 * URL pattern of that type (data-db_type_<type>, Preferences.getDatabaseURLTemplates) into the
 * URL field, unless the user has already written an URL of that type.
 */
(function ($) {
    'use strict';
    var script = document.currentScript;
    $(function () {
        $('#db_type').on('change', function () {
            var template = script.getAttribute('data-db_type_' + this.value);
            var url = $('#url');
            var prefix = template ? template.split(':').slice(0, 2).join(':') : null;
            if (template && url.val().indexOf(prefix) !== 0) {
                url.val(template).trigger('focus');
            }
        });
    });
}(jQuery));
