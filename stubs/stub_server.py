#!/usr/bin/env python3
"""Stand-in for the servers the app names and that can't be had here: the catalog provider
(provider.example), the update service (updates.example) and the speed test (speedtest.example).
One HTTPS server on 127.0.0.1:443 answers all three by the Host header, from the data in stubs/.
Runs and tests point those names at this machine with stubs/hosts and trust stubs/stub-tls.p12.

Provider routes (JSON): /api/home?root=, /api/detail?id=, /api/live/categories,
/api/live/channels?category=, /api/stream?id=; files: /covers/, /subtitles/, /media/ (media needs
the X-Stream-Token header that /api/stream issued, and honours Range).
Update routes: /update.json (built at start from the APK it serves under /apks/), /apks/<name>.apk.
Speed route: /speed.bin. Every host takes POST /control with JSON settings for tests:
{"down": true} drops each connection unanswered; on updates, {"manifest": {...}} overrides
manifest fields; on speedtest, {"bytes": n} sets the sample size. An empty object resets.
"""
import datetime
import hashlib
import json
import os
import re
import secrets
import ssl
import subprocess
import sys
import tempfile
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

STUBS = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(STUBS, "data")
PROVIDER = "https://provider.example"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MIME = {".png": "image/png", ".vtt": "text/vtt", ".ts": "video/mp2t", ".m3u8": "application/x-mpegURL",
        ".apk": "application/vnd.android.package-archive"}

with open(os.path.join(DATA, "catalog.json"), encoding="utf-8") as source:
    CATALOG = json.load(source)
tokens = set()
control = {}
lock = threading.Lock()


def build_update():
    """Packs and signs the update APK; the manifest describes the file as built."""
    work = tempfile.mkdtemp(prefix="stub-update-")
    unsigned, signed = os.path.join(work, "unsigned.apk"), os.path.join(work, "xuper-1007.apk")
    subprocess.run(["aapt", "package", "-f", "-M", os.path.join(STUBS, "update", "AndroidManifest.xml"),
                    "-I", FRAMEWORK, "-F", unsigned], check=True)
    subprocess.run(["apksigner", "sign", "--ks", os.path.join(STUBS, "update-key.p12"), "--ks-pass",
                    "pass:stubstub", "--out", signed, unsigned], check=True)
    with open(signed, "rb") as apk:
        data = apk.read()
    published = datetime.datetime.now(datetime.timezone.utc) - datetime.timedelta(hours=1)
    manifest = {"schema": 1, "packageName": "com.example.xuperfreedom.epiphany", "versionCode": 1007,
                "versionName": "1.0.7", "publishedAt": published.strftime("%Y-%m-%dT%H:%M:%SZ"),
                "apkUrl": "https://updates.example/apks/xuper-1007.apk",
                "sha256": hashlib.sha256(data).hexdigest(), "sizeBytes": len(data)}
    return {"/apks/xuper-1007.apk": data}, manifest


APKS, MANIFEST = build_update()
SAMPLE = os.urandom(2 * 1024 * 1024)


def item_summary(item_id):
    item = CATALOG["items"][item_id]
    return {"id": item_id, "title": item["title"], "cover": PROVIDER + "/covers/" + item["cover"]}


def stream(media, duration):
    token = secrets.token_hex(16)
    with lock:
        tokens.add(token)
    hls = media.endswith(".m3u8")
    return {"url": PROVIDER + "/media/" + media, "headers": {"X-Stream-Token": token},
            "mime": MIME[os.path.splitext(media)[1]], "duration": duration, "isHls": hls, "audioTrack": 0}


def provider_api(path, query):
    one = lambda name: query.get(name, [""])[0]
    if path == "/api/home" and one("root") in CATALOG["roots"]:
        rows = [{"title": row["title"], "items": [item_summary(i) for i in row["items"]]}
                for row in CATALOG["roots"][one("root")]]
        return {"root": one("root"), "rows": rows}
    if path == "/api/detail" and one("id") in CATALOG["items"]:
        item = CATALOG["items"][one("id")]
        subtitles = PROVIDER + "/subtitles/" + item["subtitles"] if item["subtitles"] else ""
        return dict(item_summary(one("id")), year=item["year"], description=item["description"],
                    subtitles=subtitles)
    if path == "/api/live/categories":
        return {"categories": [{"id": c["id"], "title": c["title"]} for c in CATALOG["live"]]}
    channels = {c["id"]: c for category in CATALOG["live"] for c in category["channels"]}
    if path == "/api/live/channels":
        for category in CATALOG["live"]:
            if category["id"] == one("category"):
                return {"category": category["id"], "channels": [
                    {"id": c["id"], "title": c["title"], "logo": PROVIDER + "/covers/" + c["logo"]}
                    for c in category["channels"]]}
    if path == "/api/stream" and one("id") in CATALOG["items"]:
        item = CATALOG["items"][one("id")]
        return stream(item["media"], item["duration"])
    if path == "/api/stream" and one("id") in channels:
        return stream(channels[one("id")]["media"], 0)
    return None


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, format, *args):
        sys.stderr.write("stub: %s %s\n" % (self.headers.get("Host", ""), format % args))

    def send(self, status, body=b"", mime="application/json", headers=()):
        self.send_response(status)
        self.send_header("Content-Type", mime)
        self.send_header("Content-Length", str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def send_json(self, value):
        self.send(200, json.dumps(value, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def send_bytes(self, data, mime):
        """Whole body, or the single byte range asked for."""
        match = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", ""))
        if not match or not (match.group(1) or match.group(2)):
            return self.send(200, data, mime, [("Accept-Ranges", "bytes")])
        if match.group(1):
            start = int(match.group(1))
            end = min(int(match.group(2)), len(data) - 1) if match.group(2) else len(data) - 1
        else:
            start, end = max(0, len(data) - int(match.group(2))), len(data) - 1
        if start >= len(data) or start > end:
            return self.send(416, b"", mime, [("Content-Range", "bytes */%d" % len(data))])
        self.send(206, data[start:end + 1], mime, [("Accept-Ranges", "bytes"),
                                                    ("Content-Range", "bytes %d-%d/%d" % (start, end, len(data)))])

    def send_file(self, folder, name):
        path = os.path.join(DATA, folder, os.path.basename(name))
        if not name or not os.path.isfile(path):
            return self.send(404)
        with open(path, "rb") as source:
            self.send_bytes(source.read(), MIME.get(os.path.splitext(path)[1], "application/octet-stream"))

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", "0")))
        if urlsplit(self.path).path != "/control":
            return self.send(404)
        with lock:
            control[self.host()] = json.loads(body or b"{}")
        self.send(204)

    def host(self):
        return self.headers.get("Host", "").split(":")[0]

    def do_GET(self):
        url = urlsplit(self.path)
        host, settings = self.host(), control.get(self.host(), {})
        if settings.get("down"):
            self.close_connection = True
            return
        if host == "provider.example":
            if url.path.startswith("/api/"):
                reply = provider_api(url.path, parse_qs(url.query))
                return self.send(404) if reply is None else self.send_json(reply)
            if url.path.startswith("/covers/"):
                return self.send_file("covers", url.path[8:])
            if url.path.startswith("/subtitles/"):
                return self.send_file("subtitles", url.path[11:])
            if url.path.startswith("/media/"):
                with lock:
                    allowed = self.headers.get("X-Stream-Token") in tokens
                return self.send_file("media", url.path[7:]) if allowed else self.send(403)
        if host == "updates.example":
            if url.path == "/update.json":
                return self.send_json(dict(MANIFEST, **settings.get("manifest", {})))
            if url.path in APKS:
                return self.send_bytes(APKS[url.path], MIME[".apk"])
        if host == "speedtest.example" and url.path == "/speed.bin":
            return self.send_bytes(SAMPLE[:settings.get("bytes", 1000000)], "application/octet-stream")
        self.send(404)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(os.environ.get("STUB_PORT", "443"))), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(STUBS, "stub-tls.pem"))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("stub server ready on %s:%d" % server.server_address, flush=True)
    server.serve_forever()
