#!/usr/bin/env python3
"""Stand-in for the vendor web service that SQLife calls, for running and testing on loopback only.

The desktop program reaches it through the "service.url" preference (default
http://127.0.0.1:18765, see src/main/resources/config.properties). Endpoints:

  GET  /sqlife/version           latest version as plain text (env STUB_LATEST_VERSION, default 1.0.0)
  GET  /sqlife/changelog.html    a short release-notes page
  GET  /binaries/<file>          404: no installers are served here
  POST /share/upload?name=...    keeps the uploaded shared-data file under a temp folder and answers
                                 {"code":200,"data":"<date>/<name>"}
  POST /license/activate         always refuses: {"code":403,"msg":"..."}; no key is ever accepted
  /repos/<owner>/<repo>/issues   minimal GitHub-issues look-alike for feedback tickets (in memory); the
                                 GitHubIssueAppender in src/main/resources/logback.xml posts here (apiBase)

Run: python3 stubs/service_stub.py [port]
"""
import json
import os
import sys
import tempfile
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 18765
LATEST = os.environ.get("STUB_LATEST_VERSION", "1.0.0")
SHARE_DIR = os.path.join(tempfile.gettempdir(), "sqlife-stub-share")
ISSUES = {}
COMMENTS = {}


class Handler(BaseHTTPRequestHandler):
    def _send(self, code, body, ctype="application/json"):
        data = body if isinstance(body, bytes) else (body if isinstance(body, str) else json.dumps(body)).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def _body(self):
        length = int(self.headers.get("Content-Length", 0))
        return self.rfile.read(length) if length else b""

    def do_GET(self):
        url = urlparse(self.path)
        parts = url.path.strip("/").split("/")
        if url.path == "/sqlife/version":
            return self._send(200, LATEST, "text/plain")
        if url.path == "/sqlife/changelog.html":
            return self._send(200, "<html><body><h2>SQLife %s</h2><p>Release notes.</p></body></html>" % LATEST, "text/html")
        if len(parts) >= 5 and parts[0] == "repos" and parts[3] == "issues":
            number = int(parts[4])
            if number not in ISSUES:
                return self._send(404, {"message": "Not Found"})
            if len(parts) == 6 and parts[5] == "comments":
                return self._send(200, COMMENTS.get(number, []))
            return self._send(200, ISSUES[number])
        return self._send(404, {"code": 404, "msg": "Not found"})

    def do_POST(self):
        url = urlparse(self.path)
        parts = url.path.strip("/").split("/")
        body = self._body()
        if url.path == "/license/activate":
            return self._send(200, {"code": 403, "msg": "The licence key was not accepted."})
        if url.path == "/share/upload":
            query = parse_qs(url.query)
            name = os.path.basename(query.get("name", ["shared"])[0]) or "shared"
            folder = time.strftime("%Y%m%d")
            os.makedirs(os.path.join(SHARE_DIR, folder), exist_ok=True)
            with open(os.path.join(SHARE_DIR, folder, name), "wb") as f:
                f.write(body)
            return self._send(200, {"code": 200, "msg": "SUCCESS", "data": folder + "/" + name})
        if len(parts) == 4 and parts[0] == "repos" and parts[3] == "issues":
            payload = json.loads(body or b"{}")
            number = len(ISSUES) + 1
            ISSUES[number] = {"number": number, "title": payload.get("title", ""), "body": payload.get("body", ""),
                              "state": "open", "comments": 0}
            return self._send(201, ISSUES[number])
        if len(parts) == 6 and parts[0] == "repos" and parts[3] == "issues" and parts[5] == "comments":
            number = int(parts[4])
            payload = json.loads(body or b"{}")
            comment = {"id": sum(len(c) for c in COMMENTS.values()) + 1, "user": {"login": "you"},
                       "created_at": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime()), "body": payload.get("body", "")}
            COMMENTS.setdefault(number, []).append(comment)
            return self._send(201, comment)
        return self._send(404, {"code": 404, "msg": "Not found"})

    def log_message(self, fmt, *args):
        sys.stderr.write("stub: " + fmt % args + "\n")


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
