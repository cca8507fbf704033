// Entry point PortalEngine calls for each page request; the answer goes back through
// Native.reply(id, json) as {returnValue, errorText, ...}.
var REQUESTS = ['home', 'detail', 'liveCategories', 'liveChannels', 'stream'];

function service(id, method, params) {
    function answer(error, result) {
        var reply = error ? { returnValue: false, errorText: String(error) } : result;
        if (!error) reply.returnValue = true;
        Native.reply(id, JSON.stringify(reply));
    }
    var body;
    try {
        body = params ? JSON.parse(params) : {};
    } catch (e) {
        return answer('Solicitud no válida');
    }
    if (method === 'diagnose') {
        return Native.diagnose(portal.host, function (result) { answer(null, { provider: JSON.parse(result) }); });
    }
    if (REQUESTS.indexOf(method) < 0) return answer('Solicitud desconocida: ' + method);
    portal[method](body || {}, answer);
}
