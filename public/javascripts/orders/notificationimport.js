/*
 * Imports status notification files (views.html.orders.notificationimport): each chosen file is
 * sent in chunks of 1 MB to the form's action (Notifications.uploadChunk) with the bank, the type,
 * its name and firstChunk/lastChunk; a chunk answered with text or an error status failed. When all
 * files were imported, GET <action>?numberOfFiles=N shows the result; otherwise the page stays with
 * the errors.
 */
(function ($) {
    'use strict';
    var CHUNK = 1024 * 1024;
    $(function () {
        var form = $('#notificationUploadForm');
        var input = form.find('input[type=file]');
        var button = $('#notifications_import_submit');
        var label = $('#notifications_import_submit_label');
        var progress = $('#progress');
        var alerts = $('#liveAlertPlaceholder');

        function alert(text) {
            alerts.append($('<div class="alert alert-danger"></div>').text(text));
        }

        input.on('change', function () {
            var list = $('#file-names').empty();
            Array.prototype.forEach.call(this.files, function (file) {
                list.append($('<li></li>').text(file.name));
            });
            button.toggleClass('disabled', this.files.length === 0);
        });

        function send(file, start) {
            var data = new FormData();
            form.find('input[type=hidden], select').each(function () {
                data.append(this.name, $(this).val());
            });
            data.append('filename', file.name);
            if (start === 0) {
                data.append('firstChunk', 'true');
            }
            if (start + CHUNK >= file.size) {
                data.append('lastChunk', 'true');
            }
            data.append('file', file.slice(start, start + CHUNK), file.name);
            return $.ajax({url: form.attr('action'), type: 'POST', data: data, processData: false, contentType: false}).then(function (answer) {
                if (answer) {
                    alert(file.name + ': ' + answer);
                    return false;
                }
                return start + CHUNK < file.size ? send(file, start + CHUNK) : true;
            }, function (xhr) {
                alert(file.name + ': ' + (xhr.responseText || xhr.statusText));
                return false;
            });
        }

        button.on('click', function () {
            var files = Array.prototype.slice.call(input[0].files);
            if (files.length === 0) {
                return;
            }
            alerts.empty();
            button.addClass('disabled');
            label.text(label.data('label-template-working'));
            var done = 0;
            var imported = 0;
            files.reduce(function (previous, file) {
                return previous.then(function () {
                    if (file.size === 0) {
                        alert(file.name + ': ' + alerts.data('label-emptyfile'));
                        return false;
                    }
                    return send(file, 0);
                }).then(function (ok) {
                    imported += ok ? 1 : 0;
                    done++;
                    progress.css('width', Math.round(100 * done / files.length) + '%');
                });
            }, $.Deferred().resolve().promise()).always(function () {
                if (imported < files.length) {
                    label.text(label.data('label-template'));
                    return;
                }
                window.location.href = form.attr('action') + '?numberOfFiles=' + imported;
            });
        });
    });
}(jQuery));
