#!/usr/bin/env python3
"""Stand-in for the app maker's app-list server, which can't be had here.

Usage: python3 app_list_server.py PORT [CATALOGUE]   (PORT 0 takes a free port; the port is printed)

GET /admin/api/getAllApplications/<appId>/<email>/<appKey>.json answers from the catalogue file
(catalogue.json beside this script unless given), read anew on each request:
{"status":"fail"} for an unknown app id or a wrong key; else "success", the other catalogue apps
in "apps" and the asking app's "app_info". GET /icons/<file> serves the icon files beside it.
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote

HERE = os.path.dirname(os.path.abspath(__file__))
API = "/admin/api/getAllApplications/"


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path.startswith(API) and self.path.endswith(".json"):
            parts = [unquote(p) for p in self.path[len(API):-len(".json")].split("/")]
            if len(parts) != 3:
                return self.send_error(404)
            self.send_body(json.dumps(self.answer(parts[0], parts[2])).encode(), "application/json")
        elif self.path.startswith("/icons/"):
            name = os.path.basename(unquote(self.path[len("/icons/"):]))
            path = os.path.join(HERE, "icons", name)
            if not name or not os.path.isfile(path):
                return self.send_error(404)
            with open(path, "rb") as f:
                self.send_body(f.read(), "image/png")
        else:
            self.send_error(404)

    def answer(self, app_id, key):
        with open(self.server.catalogue, encoding="utf-8") as f:
            apps = json.load(f)["apps"]
        asking = next((a for a in apps if a["package_name"] == app_id), None)
        if not app_id or asking is None or asking["key"] != key:
            return {"status": "fail"}
        icon_base = "http://%s/icons/" % self.headers.get("Host", "127.0.0.1:%d" % self.server.server_port)
        return {
            "status": "success",
            "apps": [{"Application": {"name": a["name"], "icon": icon_base + a["icon"],
                                      "package_name": a["package_name"]}}
                     for a in apps if a is not asking],
            "app_info": {k: asking[k] for k in ("current_version_code", "alternative_package",
                                                "alternative_message", "extra_settings")},
        }

    def send_body(self, body, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    server.catalogue = sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, "catalogue.json")
    print(server.server_port, flush=True)
    server.serve_forever()
