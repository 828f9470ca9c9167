/*
 * The fetched files (views.html.orders.fetched): a row opens its details dialog
 * (fetch_details_modal_<row number>); the files checked in fetchedTable go as "text" into the
 * delete, zip and post-processing forms; a failed post-processing is restarted from its dialog
 * (reprocess_form_<id>).
 */
(function ($) {
    'use strict';
    var params = BLUtils.params(document.currentScript);

    function ids() {
        return BLUtils.selectedIds('fetchedTable').join(',');
    }

    $(function () {
        $(document).on('click', '#fetchedTable tr[data-rownumber] td:not(.bl-checkbox-cell)', function () {
            BLUtils.showModal('fetch_details_modal_' + $(this).closest('tr').data('rownumber'));
        });
        BLUtils.onSelection('fetchedTable', function (selected) {
            var texts = params.deleteMessage || {};
            var count = selected.length;
            $('#delete_question').text(count === 0 ? texts.none : count === 1 ? texts.single : String(texts.multiple).replace('999', count));
            BLUtils.enable('#delete_prepare_question_apply', count > 0);
        });
        $('#delete_prepare_question_form').on('submit', function () {
            var field = $(this).find('[name=text]');
            if (!field.length) {
                field = $('<input type="hidden" name="text">').appendTo(this);
            }
            field.val(ids());
        });
        $('#zipfile_link').on('click', function (event) {
            event.preventDefault();
            if (ids()) {
                BLUtils.submitWith('zipfile_form', {text: ids()});
            }
        });
        $('#restart_postprocessing_link').on('click', function (event) {
            event.preventDefault();
            if (ids()) {
                BLUtils.submitWith('reprocess_form', {text: ids()});
            }
        });
        $(document).on('click', '[id^=restart_postprocessing_button_]', function () {
            var id = this.id.replace('restart_postprocessing_button_', '');
            BLUtils.submitWith('reprocess_form_' + id, {text: id});
        });
    });
}(jQuery));
