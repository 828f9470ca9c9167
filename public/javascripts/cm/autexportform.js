/*
 * The form of an automatic export (views.html.cm.autexportform): shows below the file name
 * pattern the name it gives (AutomaticExports.getExampleFileName, data-params.samplelinktemplate),
 * and enables the account and folder choices only while "select accounts" is checked.
 */
(function ($) {
    'use strict';
    var params = BLUtils.params(document.currentScript);
    $(function () {
        var pattern = $('#pattern');
        var example = $('#example-filename');

        function showExample() {
            var value = pattern.val();
            if (!value) {
                example.text(params.nopattern || '');
                return;
            }
            $.get(params.samplelinktemplate, {pattern: value, exportName: $('#name').val() || ''}).done(function (answer) {
                example.text((params.patternsample || '') + answer);
            }).fail(function () {
                example.text(params.incorrectpattern || '');
            });
        }

        function toggleChoices() {
            var on = $('#selectAccounts').is(':checked') && !$('#selectAccounts').is(':disabled');
            $('#autexport_accounts, #autexport_folders').find('input[data-join-into]').prop('disabled', !on);
        }

        pattern.on('change keyup', showExample);
        $('#name').on('change', showExample);
        $('#selectAccounts').on('change', toggleChoices);
        showExample();
        toggleChoices();
    });
}(jQuery));
