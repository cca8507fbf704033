// Client of the catalog provider. Every call takes plain parameters and a Node-style callback
// (error, result); the result is what the page receives beside returnValue.
var HOST = 'https://provider.example';
var TIMEOUT_MS = 20000;

function get(path, callback) {
    var done = false;
    var timer = setTimeout(function () { finish('El proveedor no respondió a tiempo'); }, TIMEOUT_MS);
    function finish(error, value) {
        if (done) return;
        done = true;
        clearTimeout(timer);
        callback(error, value);
    }
    Native.http(JSON.stringify({ url: HOST + path, headers: { Accept: 'application/json' } }), function (error, response) {
        if (error) return finish('No se pudo contactar con el proveedor (' + error + ')');
        try {
            finish(null, JSON.parse(JSON.parse(response).body));
        } catch (e) {
            finish('Respuesta no válida del proveedor');
        }
    });
}

function query(name, value) {
    return '?' + name + '=' + encodeURIComponent(value == null ? '' : value);
}

function wrap(name, callback) {
    return function (error, value) {
        var result = {};
        result[name] = value;
        callback(error, error ? null : result);
    };
}

module.exports = {
    host: HOST,
    home: function (params, callback) { get('/api/home' + query('root', params.root), callback); },
    detail: function (params, callback) { get('/api/detail' + query('id', params.id), wrap('item', callback)); },
    liveCategories: function (params, callback) { get('/api/live/categories', callback); },
    liveChannels: function (params, callback) { get('/api/live/channels' + query('category', params.category), callback); },
    stream: function (params, callback) { get('/api/stream' + query('id', params.id), wrap('stream', callback)); }
};
