/*
 * The originators (views.html.payments.originators): the originators checked in originatorsTable
 * enable delete and duplicate and go as "text" into their forms; duplicating asks for the tenant
 * when the user has several (originators_duplicate_modal).
 */
(function ($) {
    'use strict';
    var params = BLUtils.params(document.currentScript);

    function ids() {
        return BLUtils.selectedIds('originatorsTable').join(',');
    }

    $(function () {
        BLUtils.onSelection('originatorsTable', function (selected) {
            BLUtils.enable('#actions_menu_delete, #actions_menu_duplicate', selected.length > 0);
            var texts = params.reallyDeleteMessage;
            if (texts) {
                $('#delete_prepare_question_text').text(selected.length === 1 ? texts.single : String(texts.multiple).replace('999', selected.length));
            }
        });
        $('#delete_prepare_question_form, #originators_duplicate_form').on('submit', function () {
            var field = $(this).find('[name=text]');
            if (!field.length) {
                field = $('<input type="hidden" name="text">').appendTo(this);
            }
            field.val(ids());
        });
        $('#actions_menu_duplicate').on('click', function (event) {
            event.preventDefault();
            if (!ids()) {
                return;
            }
            if (params.numberOfTenants > 1) {
                BLUtils.showModal('originators_duplicate_modal');
            } else {
                $('#originators_duplicate_form').trigger('submit');
            }
        });
    });
}(jQuery));
