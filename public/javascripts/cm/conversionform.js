/*
 * The form of a conversion (views.html.cm.conversionform). The columns of the export are kept in
 * the hidden field "fields" (comma separated names, EMPTY<n> for empty columns) and shown as
 * buttons: the used ones (display_used) in their order and the unused ones of the chosen type
 * (display_unused; data-statementfields or data-bookingfields, Base64 JSON name -> label). In edit
 * mode a click moves a column between the lists, "add empty field" appends an empty column.
 * Below the date format an example date is shown (data-exampledatelinktemplate). Delete and
 * duplicate send their forms (duplicate asks for the tenant when there are several).
 */
(function ($) {
    'use strict';
    var data = document.currentScript.dataset;
    var statementFields = BLUtils.decode(data.statementfields);
    var bookingFields = BLUtils.decode(data.bookingfields);
    var editMode = data.editmode === 'true';

    $(function () {
        var field = $('#fields');
        var used = String(field.val() || '').split(',').filter(function (name) {
            return name !== '';
        });

        function available() {
            return /^Statement/.test($('#type').val()) ? statementFields : bookingFields;
        }

        function label(name) {
            return /^EMPTY/.test(name) ? data.emptyfieldname : (statementFields[name] || bookingFields[name] || name);
        }

        function draw() {
            var fields = available();
            used = used.filter(function (name) {
                return /^EMPTY/.test(name) || fields[name] !== undefined;
            });
            field.val(used.length ? used.join(',') + ',' : '');
            var usedBox = $('#display_used').empty();
            used.forEach(function (name) {
                $('<button type="button" class="btn btn-sm btn-primary me-1 mb-1"></button>').text(label(name)).attr('data-field', name)
                    .prop('disabled', !editMode).appendTo(usedBox);
            });
            var unusedBox = $('#display_unused').empty();
            Object.keys(fields).forEach(function (name) {
                if (name !== 'EMPTY' && used.indexOf(name) < 0) {
                    $('<button type="button" class="btn btn-sm btn-outline-secondary me-1 mb-1"></button>').text(fields[name]).attr('data-field', name).appendTo(unusedBox);
                }
            });
        }

        $('#display_used').on('click', '[data-field]', function () {
            used.splice(used.indexOf(String($(this).data('field'))), 1);
            draw();
        });
        $('#display_unused').on('click', '[data-field]', function () {
            used.push(String($(this).data('field')));
            draw();
        });
        $('.add-empty').on('click', function () {
            var n = 0;
            while (used.indexOf('EMPTY' + n) >= 0) {
                n++;
            }
            used.push('EMPTY' + n);
            draw();
        });
        $('#type').on('change', draw);
        draw();

        var example = $('#example-date');
        function showExample() {
            var pattern = $('#dateFormat').val();
            if (!pattern) {
                example.text('');
                return;
            }
            $.get(String(data.exampledatelinktemplate).replace(/\/?$/, '/') + encodeURIComponent(pattern), null, null, 'text').done(function (text) {
                example.text(text);
            }).fail(function () {
                example.text(data.dateformaterrormessage || '');
            });
        }
        $('#dateFormat').on('change keyup', showExample);
        showExample();

        $('#delete_button').on('click', function () {
            $('#conversions_delete_form').trigger('submit');
        });
        $('#duplicate_button').on('click', function () {
            if ($(this).hasClass('disabled')) {
                return;
            }
            if (Number(data.numberoftenants) > 1) {
                BLUtils.showModal('conversions_duplicate_modal');
            } else {
                $('#conversions_duplicate_form').trigger('submit');
            }
        });
    });
}(jQuery));
