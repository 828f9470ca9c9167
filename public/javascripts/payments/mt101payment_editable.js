/*
 * An editable MT101 payment (views.html.payments.mt101payment). data-params comes from
 * Mt101PaymentForm.loadJsParameters: the button bl-mt101-add-instruction adds a row of an
 * instruction code (instructionCodes) and its additional information (instructionPlaceholder),
 * posted as instructions[n].code and instructions[n].additionalInformation with n after the rows
 * there; an added row is removed again by its button (deleteMessage).
 */
(function ($) {
    'use strict';
    var params = BLUtils.params(document.currentScript);

    $(function () {
        $('#bl-mt101-add-instruction').on('click', function () {
            var next = 0;
            $('#mt101_instructions [name^="instructions["]').each(function () {
                next = Math.max(next, Number(this.name.replace(/^instructions\[(\d+)\].*$/, '$1')) + 1);
            });
            var code = $('<select class="form-select"></select>').attr('name', 'instructions[' + next + '].code');
            (params.instructionCodes || []).forEach(function (c) {
                code.append($('<option></option>').val(c.key).text(c.value));
            });
            var info = $('<input type="text" class="form-control" maxlength="30">')
                .attr('name', 'instructions[' + next + '].additionalInformation').attr('placeholder', params.instructionPlaceholder);
            var row = $('<div class="row mb-3"></div>');
            var remove = $('<button type="button" class="btn btn-link"></button>').text(params.deleteMessage).on('click', function () {
                row.remove();
            });
            row.append($('<div class="col"></div>').append(code), $('<div class="col"></div>').append(info), $('<div class="col-auto"></div>').append(remove));
            $('#mt101_instructions').append(row);
        });
    });
}(jQuery));
