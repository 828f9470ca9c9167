/*
 * The BTF dialog (views.html.btfmodal, EBICS 3.0 business transaction formats). The button beside
 * an order type field (data-params.btfElements: textFieldHtmlID, buttonHtmlID) opens the dialog
 * modalHtmlID; the field's BTF is split into its parts (BtfUtils.splitBtfString) and the parts,
 * when submitted, are joined (BtfUtils.mergeBtfString) and written back into the field. Parts the
 * server refuses are marked.
 */
(function ($) {
    'use strict';
    var params = BLUtils.params(document.currentScript);
    var parts = {serviceName: 'SERVICE_NAME', serviceOption: 'SERVICE_OPTION', scope: 'SCOPE', container: 'CONTAINER',
        messageName: 'MESSAGE', variant: 'VARIANT', version: 'VERSION', format: 'FORMAT'};

    $(function () {
        var modalId = params.modalHtmlID;
        var modal = $('#' + modalId);
        var error = $('#' + modalId + '_error');
        var target = null;

        function part(name) {
            return $('#' + modalId + '_' + name);
        }

        modal.on('show.bs.modal', function (event) {
            var button = event.relatedTarget ? event.relatedTarget.id : null;
            var element = (params.btfElements || []).filter(function (e) {
                return e.buttonHtmlID === button;
            })[0] || (params.btfElements || [])[0];
            target = element ? $('#' + element.textFieldHtmlID) : $();
            error.addClass('d-none');
            modal.find('.bl-btf-part').val('').removeClass('is-invalid');
            var btf = String(target.val() || '').trim();
            if (!btf) {
                return;
            }
            var url = String(params.splitBtfStringUrl).replace('BTF_STRING', encodeURIComponent(btf)).replace('PMT_TYPE_NAME', '');
            $.getJSON(url).done(function (answer) {
                Object.keys(parts).forEach(function (name) {
                    part(name).val(answer[name === 'messageName' ? 'message' : name] || '');
                });
            });
        });

        $('#' + modalId + '_submit').on('click', function () {
            var url = String(params.createBtfStringUrl);
            Object.keys(parts).forEach(function (name) {
                url = url.replace('=' + parts[name], '=' + encodeURIComponent(part(name).val().trim()));
            });
            modal.find('.bl-btf-part').removeClass('is-invalid');
            $.get(url, null, null, 'text').done(function (btf) {
                target.val(btf).trigger('change');
                BLUtils.hideModal(modalId);
            }).fail(function (xhr) {
                var text = String(xhr.responseText || '');
                Object.keys(parts).forEach(function (name) {
                    if (text.indexOf('_' + (name === 'messageName' ? 'message' : name)) >= 0) {
                        part(name).addClass('is-invalid');
                    }
                });
                error.removeClass('d-none').text(text);
            });
        });
    });
}(jQuery));
