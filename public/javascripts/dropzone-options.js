/*
 * The upload dialogs of the send folders (forms with class dropzone, one per folder): files are
 * sent in chunks of 1 MB (dzuuid, dzchunkindex, ...) to the form's action; when the last chunk of a
 * file has arrived, GET <action>?dzuuid=..&filename=.. puts the file into the folder. When all
 * files are done the page is loaded again.
 */
Dropzone.autoDiscover = false;
(function ($) {
    'use strict';
    $(function () {
        $('form.dropzone').each(function () {
            var form = this;
            new Dropzone(form, {
                url: form.action,
                paramName: 'file',
                chunking: true,
                forceChunking: true,
                chunkSize: 1024 * 1024,
                parallelChunkUploads: false,
                retryChunks: false,
                parallelUploads: 1,
                chunksUploaded: function (file, done) {
                    var url = form.action + (form.action.indexOf('?') < 0 ? '?' : '&') + 'dzuuid=' + encodeURIComponent(file.upload.uuid) +
                        '&filename=' + encodeURIComponent(file.name);
                    $.get(url).done(function () {
                        done();
                    }).fail(function (xhr) {
                        window.alert(file.name + ': ' + (xhr.responseText || xhr.statusText));
                        done();
                    });
                },
                init: function () {
                    this.on('queuecomplete', function () {
                        window.location.reload();
                    });
                }
            });
        });
    });
}(jQuery));
