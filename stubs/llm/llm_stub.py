#!/usr/bin/env python3
"""Stand-in for an LLM service, for trying the SQLife assistant where no model service can be had.

It is NOT a language model. It speaks the two chat APIs the SQLife providers call, on loopback:
  - OpenAI-compatible: GET {base}/models, POST {base}/chat/completions (also "stream": true as SSE),
    where {base} is http://127.0.0.1:PORT/v1 (OpenAI, DeepSeek, Grok, Moonshot, OpenCode, Xiaomi);
  - Ollama: GET /api/tags, POST /api/chat, POST /api/generate, base http://127.0.0.1:PORT.
Point a provider at it with the assistant's base URL setting (prefs.llm.base-url).

Every answer is worked out from the request it gets, by plain rules:
  - tools offered, the user's last message not yet answered by a tool: call one tool - the one
    that lists tables, or "execute" with the SQL the user wrote (text in backticks or a line
    starting with a SQL keyword);
  - the last message is the result of the table-listing tool: run SELECT * FROM the table the user
    named (or the first table listed) through "execute";
  - otherwise: reply in words, quoting the last tool result;
  - no tools: a title, a summary or an echo, depending on the system prompt.
Usage: python3 llm_stub.py [port]   (default 11435)
"""
import json
import re
import sys
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MODEL = "stub-model"
SQL_START = re.compile(r"^\s*(SELECT|INSERT|UPDATE|DELETE|MERGE|CREATE|ALTER|DROP|TRUNCATE|WITH)\b", re.I)


def text_of(content):
    if isinstance(content, list):
        return " ".join(part.get("text", "") for part in content if isinstance(part, dict))
    return content or ""


def tool_specs(tools):
    specs = {}
    for tool in tools or []:
        fn = tool.get("function", tool)
        specs[fn.get("name")] = fn
    return specs


def session_id(specs):
    for fn in specs.values():
        for prop in (fn.get("parameters") or {}).get("properties", {}).values():
            m = re.search(r"Auto-filled:\s*(\S+)", prop.get("description", "") or "")
            if m:
                return m.group(1)
        m = re.search(r"Auto-filled:\s*(\S+)", fn.get("description", "") or "")
        if m:
            return m.group(1)
    return ""


def user_sql(question):
    m = re.search(r"`([^`]+)`", question)
    if m and SQL_START.match(m.group(1)):
        return m.group(1).strip()
    for line in question.splitlines():
        m = SQL_START.search(line)
        if m:
            return line[m.start():].strip()
    return None


def schema_name(question):
    m = re.search(r"schema\s+([A-Za-z_][A-Za-z0-9_]*)", question, re.I)
    return m.group(1) if m else "PUBLIC"


def fill_arguments(fn, values):
    """Fills a tool's parameters by name: session, schema, SQL."""
    props = (fn.get("parameters") or {}).get("properties", {})
    args = {}
    for name, prop in props.items():
        lname = name.lower()
        if "session" in lname or "auto-filled" in (prop.get("description", "") or "").lower():
            args[name] = values.get("session", "")
        elif "schema" in lname:
            args[name] = values.get("schema", "PUBLIC")
        elif "sql" in lname:
            args[name] = {"sql": values["sql"]} if prop.get("type") == "object" else values["sql"]
        elif name == "title":
            args[name] = "Query"
    return args


def find_tool(specs, *patterns):
    for pattern in patterns:
        for name in specs:
            if re.fullmatch(pattern, name or "", re.I):
                return name
    return None


def table_names(result_text):
    names = []
    try:
        data = json.loads(result_text)
        rows = data.get("data") if isinstance(data, dict) else data
        for row in rows or []:
            if isinstance(row, dict):
                name = row.get("name") or row.get("tableName") or row.get("objectName")
                if name:
                    names.append(str(name))
    except (ValueError, AttributeError, TypeError):
        names = re.findall(r'"(?:name|tableName)"\s*:\s*"([^"]+)"', result_text or "")
    return names


def decide(messages, tools):
    """Returns (content, tool_call or None) for the conversation."""
    specs = tool_specs(tools)
    last_user = max((i for i, m in enumerate(messages) if m.get("role") == "user"), default=-1)
    question = text_of(messages[last_user].get("content")) if last_user >= 0 else ""
    after = messages[last_user + 1:] if last_user >= 0 else []
    # Tool names of the calls made since the user's message, by call id.
    call_names = {}
    for m in after:
        for call in m.get("tool_calls") or []:
            call_names[call.get("id")] = call.get("function", {}).get("name")
    results = [m for m in after if m.get("role") == "tool"]
    sid = session_id(specs)

    if specs and not results:
        sql = user_sql(question)
        execute = find_tool(specs, "execute", "runSQL", r".*__execute")
        if sql and execute:
            return None, (execute, fill_arguments(specs[execute], {"session": sid, "sql": sql}))
        lister = find_tool(specs, "getTables", r"list_?tables", r".*tables.*", "getObjectList")
        if lister and re.search(r"table|row|data|column|how many|count", question, re.I):
            return None, (lister, fill_arguments(specs[lister], {"session": sid, "schema": schema_name(question)}))

    if specs and results:
        last = results[-1]
        last_name = call_names.get(last.get("tool_call_id"), "")
        execute = find_tool(specs, "execute", r".*__execute")
        if last_name and re.search(r"tables", last_name, re.I) and execute:
            names = table_names(text_of(last.get("content")))
            if names:
                wanted = next((n for n in names if re.search(r"\b" + re.escape(n) + r"\b", question, re.I)), names[0])
                sql = "SELECT * FROM " + wanted
                return None, (execute, fill_arguments(specs[execute], {"session": sid, "sql": sql}))

    system = " ".join(text_of(m.get("content")) for m in messages if m.get("role") == "system")
    if not specs:
        if "short, descriptive title" in system:
            words = re.findall(r"[A-Za-z0-9_]+", question)
            return " ".join(words[:6]) or "Database question", None
        if "Summarize these historical" in system:
            asked = [text_of(m.get("content"))[:120] for m in messages if m.get("role") == "user"]
            return "Earlier the user asked: %s." % "; ".join(asked), None
        if "knowledge-summary" in system.lower() or "\"sessionSummary\"" in system:
            ids = [re.search(r"Current connection identifier:[ \t]*(\S*)", text_of(m.get("content")))
                   for m in messages if m.get("role") == "system"]
            ids = [found.group(1) for found in ids if found]
            return json.dumps({"persist": True, "connectionId": ids[0] if ids else "", "domain": "",
                               "relatedTables": [], "markdownDelta": "",
                               "sessionSummary": "The user asked: %s" % question.strip()[:300],
                               "commitMessage": "Session summary"}), None
    if results:
        parts = []
        for m in results:
            name = call_names.get(m.get("tool_call_id"), "tool")
            body = text_of(m.get("content"))
            parts.append("%s returned: %s" % (name, body[:800] + ("..." if len(body) > 800 else "")))
        return "Answer to \"%s\" from the tool results.\n%s" % (question.strip()[:200].replace("?", ""), "\n".join(parts)), None

    return "You said: %s" % question.strip()[:500].replace("?", ""), None


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("llm-stub: " + (fmt % args) + "\n")

    def send_json(self, obj, status=200):
        body = json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def read_json(self):
        length = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(length) or b"{}")

    def do_GET(self):
        if self.path.rstrip("/").endswith("/models"):
            self.send_json({"object": "list", "data": [{"id": MODEL, "object": "model", "context_window": 8192}]})
        elif self.path.startswith("/api/tags"):
            self.send_json({"models": [{"name": MODEL + ":latest", "context_length": 8192}]})
        else:
            self.send_json({"error": "not found"}, 404)

    def do_POST(self):
        req = self.read_json()
        if self.path.rstrip("/").endswith("/chat/completions"):
            self.openai_chat(req)
        elif self.path.startswith("/api/chat"):
            content, call = decide(req.get("messages", []), req.get("tools"))
            message = {"role": "assistant", "content": content or ""}
            if call:
                message["tool_calls"] = [{"function": {"name": call[0], "arguments": call[1]}}]
            self.send_json({"model": req.get("model", MODEL), "created_at": time.strftime("%Y-%m-%dT%H:%M:%SZ"),
                            "message": message, "done": True})
        elif self.path.startswith("/api/generate"):
            content, _ = decide([{"role": "user", "content": req.get("prompt", "")}], None)
            self.send_json({"model": req.get("model", MODEL), "response": content, "done": True})
        else:
            self.send_json({"error": "not found"}, 404)

    def openai_chat(self, req):
        sys.stderr.write("llm-stub: chat request with %d messages, %d tools\n"
                         % (len(req.get("messages", [])), len(req.get("tools") or [])))
        if not self.headers.get("Authorization", "").startswith("Bearer "):
            self.send_json({"error": {"message": "missing API key"}}, 401)
            return
        content, call = decide(req.get("messages", []), req.get("tools"))
        message = {"role": "assistant", "content": content}
        finish = "stop"
        if call:
            finish = "tool_calls"
            message["tool_calls"] = [{"id": "call_" + uuid.uuid4().hex[:12], "type": "function",
                                      "function": {"name": call[0], "arguments": json.dumps(call[1])}}]
        base = {"id": "chatcmpl-" + uuid.uuid4().hex[:12], "created": int(time.time()),
                "model": req.get("model", MODEL)}
        if not req.get("stream"):
            self.send_json(dict(base, object="chat.completion",
                                choices=[{"index": 0, "message": message, "finish_reason": finish}],
                                usage={"prompt_tokens": 0, "completion_tokens": 0, "total_tokens": 0}))
            return
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Connection", "close")
        self.end_headers()
        delta = {"role": "assistant"}
        if call:
            delta["tool_calls"] = [dict(message["tool_calls"][0], index=0)]
        chunks = [delta] + ([{"content": w} for w in re.findall(r"\S+\s*", content or "")])
        for i, d in enumerate(chunks):
            last = i == len(chunks) - 1
            chunk = dict(base, object="chat.completion.chunk",
                         choices=[{"index": 0, "delta": d, "finish_reason": finish if last else None}])
            self.wfile.write(("data: " + json.dumps(chunk) + "\n\n").encode())
        self.wfile.write(b"data: [DONE]\n\n")
        self.wfile.flush()
        self.close_connection = True


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 11435
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    sys.stderr.write("llm-stub listening on http://127.0.0.1:%d (OpenAI base /v1, Ollama base /)\n" % port)
    server.serve_forever()
