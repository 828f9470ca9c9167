/*
 * The behaviour all pages share, driven by data attributes of the markup the views write:
 * - tables (sortingtable): "select all" checkbox, rows with data-href open their page;
 * - buttons with data-form="<form id>" send that form with the ids of the rows checked in the
 *   form's data-table (into its field "text"); data-single="true" allows one row only;
 * - buttons with data-submit="<form id>" send that form; data-confirm asks first;
 * - buttons with data-selection-into="<field id or name>" copy the checked row of data-table into
 *   that field before their dialog opens;
 * - dialogs (.modal) with data-has-error="true" or data-show="true" open with the page;
 * - checkboxes with data-join-into="<field name>" are joined, comma separated, into that field
 *   of their form when it is sent;
 * - data-reset-form="<form id>" empties that form's fields and sends it;
 * - items of a text field's dropdown (.bl-textfield-dropdown-item) put their data-value into the
 *   text field of their input group;
 * - tooltips, and page parameters: BLUtils.params(script) decodes a script tag's data-params
 *   (Base64 JSON).
 */
var BLUtils = (function ($) {
    'use strict';

    var lang = (document.currentScript && document.currentScript.dataset.lang) || 'en';
    var texts = {
        en: {select: 'Please select at least one entry.', single: 'Please select exactly one entry.'},
        de: {select: 'Bitte wählen Sie mindestens einen Eintrag aus.', single: 'Bitte wählen Sie genau einen Eintrag aus.'}
    };

    function text(key) {
        return (texts[lang] || texts.en)[key];
    }

    function selectedIds(tableId) {
        var ids = [];
        $('#' + tableId + ' .bl-row-checkbox:checked').each(function () {
            ids.push(this.value);
        });
        return ids;
    }

    function params(script) {
        var element = typeof script === 'string' ? document.getElementById(script) : script;
        if (!element || !element.dataset.params) {
            return {};
        }
        try {
            var binary = atob(element.dataset.params);
            var bytes = new Uint8Array(binary.length);
            for (var i = 0; i < binary.length; i++) {
                bytes[i] = binary.charCodeAt(i);
            }
            return JSON.parse(new TextDecoder('utf-8').decode(bytes));
        } catch (e) {
            return {};
        }
    }

    function confirmed(element) {
        var question = $(element).data('confirm');
        return !question || window.confirm(question);
    }

    function fieldOf(form, name) {
        var field = form.find('[name="' + name + '"]');
        return field.length ? field : $('#' + name);
    }

    $(function () {
        $(document).on('change', '.bl-select-all', function () {
            $(this).closest('table').find('.bl-row-checkbox:not(:disabled)').prop('checked', this.checked).trigger('change');
        });

        $(document).on('click', 'tr[data-href] td', function (event) {
            if ($(event.target).closest('a, button, input, select, label, .bl-checkbox-cell').length) {
                return;
            }
            window.location.href = $(this).closest('tr').data('href');
        });

        $(document).on('click', '[data-form]', function (event) {
            event.preventDefault();
            var form = $('#' + $(this).data('form'));
            if (!form.length) {
                return;
            }
            var table = form.data('table');
            if (table) {
                var ids = selectedIds(table);
                if (ids.length === 0) {
                    window.alert(text('select'));
                    return;
                }
                if ($(this).data('single') && ids.length !== 1) {
                    window.alert(text('single'));
                    return;
                }
                form.find('.bl-selection-ids').val(ids.join(','));
            }
            if (confirmed(this)) {
                form.trigger('submit');
            }
        });

        $(document).on('click', '[data-submit]', function (event) {
            event.preventDefault();
            if (confirmed(this)) {
                $('#' + $(this).data('submit')).trigger('submit');
            }
        });

        $(document).on('click', 'a[data-confirm]:not([data-form]):not([data-submit])', function (event) {
            if (!confirmed(this)) {
                event.preventDefault();
            }
        });

        $(document).on('click', '[data-selection-into]', function (event) {
            var ids = selectedIds($(this).data('table'));
            if (ids.length === 0 || ($(this).data('single') && ids.length !== 1)) {
                event.preventDefault();
                event.stopImmediatePropagation();
                window.alert(text(ids.length === 0 ? 'select' : 'single'));
                return;
            }
            var name = $(this).data('selection-into');
            var field = $('#' + name);
            (field.length ? field : $('[name="' + name + '"]')).val(ids[0]);
        });

        $(document).on('submit', 'form', function () {
            var form = $(this);
            var names = {};
            form.find('[data-join-into]').each(function () {
                names[$(this).data('join-into')] = true;
            });
            Object.keys(names).forEach(function (name) {
                var values = [];
                form.find('[data-join-into="' + name + '"]:checked').each(function () {
                    values.push(this.value);
                });
                fieldOf(form, name).val(values.join(','));
            });
        });

        $(document).on('click', '[data-reset-form]', function () {
            var form = $('#' + $(this).data('reset-form'));
            form.find('input[type=text], input[type=number], input[type=date], textarea').val('');
            form.find('input[type=checkbox]').prop('checked', false);
            form.find('select').each(function () {
                this.selectedIndex = 0;
            });
            form.trigger('submit');
        });

        $(document).on('click', '.bl-textfield-dropdown-item', function (event) {
            event.preventDefault();
            $(this).closest('.input-group').find('input[type=text], input:not([type])').first().val($(this).data('value')).trigger('change');
        });

        $('.modal[data-has-error="true"], .modal[data-show="true"]').each(function () {
            bootstrap.Modal.getOrCreateInstance(this).show();
        });

        $('[data-bs-toggle="tooltip"], [data-toggle="tooltip"]').each(function () {
            bootstrap.Tooltip.getOrCreateInstance(this);
        });
    });

    return {params: params, selectedIds: selectedIds};
}(jQuery));
