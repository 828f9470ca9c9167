/*
 * The service worker of web push: shows each pushed message as a notification (JSON with title and
 * body, or plain text) and opens the program when it is clicked.
 */
self.addEventListener('push', function (event) {
    var data = {};
    if (event.data) {
        try {
            data = event.data.json();
        } catch (e) {
            data = {body: event.data.text()};
        }
    }
    event.waitUntil(self.registration.showNotification(data.title || '', {body: data.body || '', data: data.url || '/'}));
});

self.addEventListener('notificationclick', function (event) {
    event.notification.close();
    event.waitUntil(self.clients.openWindow(event.notification.data || '/'));
});
