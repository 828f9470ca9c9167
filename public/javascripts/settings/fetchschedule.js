/*
 * The fetch schedules (views.html.settings.fetchschedule): the schedules checked in
 * schedulersTable enable delete and "fetch now" and go as "text" into their forms; the delete
 * question follows their number (data-template* of delete_question); the filter's reset button
 * switches the filter off (GET of the filter address).
 */
(function ($) {
    'use strict';
    function ids() {
        return BLUtils.selectedIds('schedulersTable').join(',');
    }
    $(function () {
        BLUtils.onSelection('schedulersTable', function (selected) {
            BLUtils.enable('#delete_button, #fetch_button', selected.length > 0);
            var question = $('#delete_question');
            var count = selected.length;
            question.text(String(question.data(count === 0 ? 'templatenone' : count === 1 ? 'templatesingular' : 'templateplural') || '').replace('999', count));
        });
        $('#delete-schedule-form').on('submit', function () {
            var field = $(this).find('[name=text]');
            if (!field.length) {
                field = $('<input type="hidden" name="text">').appendTo(this);
            }
            field.val(ids());
        });
        $('#fetch_button').on('click', function () {
            if (ids()) {
                BLUtils.submitWith('fetch-schedule-form', {text: ids()});
            }
        });
        $('#fetchschedule_filter_reset_button').on('click', function () {
            window.location.href = $(this).closest('form').attr('action');
        });
    });
}(jQuery));
