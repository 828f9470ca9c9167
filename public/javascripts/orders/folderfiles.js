/*
 * The files waiting in the send folders (views.html.orders.folderfiles). Rows of folder_files are
 * numbered by data-params.files (id, info "scanner|name|type"); the checked files enable sign and
 * delete and go as "text" ("(info)(info)...") into the sign form (Folders.createBankOrders) and
 * the delete form. Uploads run through dropzone-options.js.
 */
(function ($) {
    'use strict';
    var params = BLUtils.params(document.currentScript);
    var files = {};
    (params.files || []).forEach(function (file) {
        files[file.id] = file.info;
    });

    function selection() {
        return BLUtils.selectedIds('folder_files').filter(function (id) {
            return files[id];
        }).map(function (id) {
            return '(' + files[id] + ')';
        }).join('');
    }

    function counted(texts, count) {
        return texts ? (count === 0 ? texts.none : count === 1 ? texts.single : String(texts.multiple).replace('999', count)) : '';
    }

    $(function () {
        BLUtils.onSelection('folder_files', function (ids) {
            BLUtils.enable('#folders_files_sign_button, #folders_files_delete_button', ids.length > 0);
            $('#folder_files_delete_modal_title').text(counted(params.deleteTitle, ids.length));
            $('#folder_files_delete_modal .modal-body').text(counted(params.deleteQuestion, ids.length));
        });
        $('#folders_files_sign_button').on('click', function () {
            if (selection()) {
                BLUtils.submitWith('folder_files_sign_form', {text: selection()});
            }
        });
        $('#folder_files_delete_form').on('submit', function () {
            var field = $(this).find('[name=text]');
            if (!field.length) {
                field = $('<input type="hidden" name="text">').appendTo(this);
            }
            field.val(selection());
        });
    });
}(jQuery));
