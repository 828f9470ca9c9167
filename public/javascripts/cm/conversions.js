/*
 * The conversions (views.html.cm.conversions): the conversions checked in conversionsTable go
 * into the save link (999), as "text" into the delete question (conversions_delete_form) and the
 * duplicate form; duplicating asks for the tenant when the user sees several
 * (conversions_duplicate_modal).
 */
(function ($) {
    'use strict';
    var params = BLUtils.params(document.currentScript);

    function ids() {
        return BLUtils.selectedIds('conversionsTable');
    }

    $(function () {
        BLUtils.onSelection('conversionsTable', function (selected) {
            BLUtils.linkIds('#export_link', selected);
            BLUtils.enable('#delete_button_link, #duplicate_button_link', selected.length > 0);
        });
        $('#delete_button_link').on('click', function (event) {
            event.preventDefault();
            if (ids().length) {
                BLUtils.submitWith('conversions_delete_form', {text: ids().join(',')});
            }
        });
        $('#conversions_duplicate_form').on('submit', function () {
            var field = $(this).find('[name=text]');
            if (!field.length) {
                field = $('<input type="hidden" name="text">').appendTo(this);
            }
            field.val(ids().join(','));
        });
        $('#duplicate_button_link').on('click', function (event) {
            event.preventDefault();
            if (!ids().length) {
                return;
            }
            if (params.numberOfTenants > 1) {
                BLUtils.showModal('conversions_duplicate_modal');
            } else {
                $('#conversions_duplicate_form').trigger('submit');
            }
        });
    });
}(jQuery));
