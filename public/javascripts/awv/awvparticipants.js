/*
 * The AWV participants (views.html.awv.awvparticipants): the participants checked in
 * awvparticipantsTable enable delete and go as "text" into the delete form; the question follows
 * their number (data-template* of awvparticipants_delete_question).
 */
(function ($) {
    'use strict';
    $(function () {
        BLUtils.onSelection('awvparticipantsTable', function (ids) {
            var question = $('#awvparticipants_delete_question');
            var count = ids.length;
            question.text(String(question.data(count === 0 ? 'templatenone' : count === 1 ? 'templatesingular' : 'templateplural') || '').replace('999', count));
            BLUtils.enable('#awvparticipants_delete_button', count > 0);
        });
        $('#awvparticipants_delete_form').on('submit', function () {
            var field = $(this).find('[name=text]');
            if (!field.length) {
                field = $('<input type="hidden" name="text">').appendTo(this);
            }
            field.val(BLUtils.selectedIds('awvparticipantsTable').join(','));
        });
    });
}(jQuery));
