// Administration console of the SQLayer server: first-run setup, sign-in, invitations, clients,
// database connections with their grants, roles and the audit trail. Every change is sent with
// the session's CSRF token.
'use strict';

let csrf = '';
const $ = id => document.getElementById(id);

function show(id, visible) {
    $(id).classList.toggle('hidden', !visible);
}

function message(text) {
    $('message').textContent = text || '';
}

async function api(method, path, body) {
    const headers = {};
    if (body !== undefined) headers['Content-Type'] = 'application/json';
    if (method !== 'GET') headers['X-CSRF-Token'] = csrf;
    const response = await fetch(path, {
        method, headers, credentials: 'same-origin',
        body: body === undefined ? undefined : JSON.stringify(body)
    });
    if (!response.ok) {
        const text = await response.text();
        const error = new Error(`${response.status} ${text || response.statusText}`);
        error.status = response.status;
        throw error;
    }
    const type = response.headers.get('Content-Type') || '';
    return type.includes('json') ? response.json() : null;
}

function cell(row, text, className) {
    const td = document.createElement('td');
    td.textContent = text === null || text === undefined ? '' : String(text);
    if (className) td.className = className;
    row.appendChild(td);
    return td;
}

function button(parent, label, action) {
    const b = document.createElement('button');
    b.type = 'button';
    b.textContent = label;
    b.addEventListener('click', () => action().catch(e => message(e.message)));
    parent.appendChild(b);
    return b;
}

function formData(form) {
    return Object.fromEntries(new FormData(form).entries());
}

function time(millis) {
    return millis >= 8.64e15 || !millis ? 'unlimited' : new Date(Number(millis)).toLocaleString();
}

async function start() {
    message('');
    const status = await api('GET', '/api/auth/status');
    if (!status.initialized) {
        show('setup', true);
        return;
    }
    try {
        const me = await api('GET', '/api/auth/me');
        signedIn(me);
    } catch (e) {
        show('login', true);
    }
}

function signedIn(session) {
    csrf = session.csrfToken;
    $('user').textContent = session.username;
    show('setup', false);
    show('login', false);
    show('console', true);
    refresh().catch(e => message(e.message));
}

async function refresh() {
    const [info, status, clients, roles, connections] = await Promise.all([
        api('GET', '/api/admin/info'), api('GET', '/api/admin/status'), api('GET', '/api/admin/clients'),
        api('GET', '/api/admin/roles'), api('GET', '/api/admin/connections')]);
    $('info').innerHTML = '';
    for (const [label, value] of [['Server id', info.serverId], ['Root CA SHA-256', info.fingerprint],
        ['Management port', info.tlsPort], ['Client (mutual TLS) port', info.mutualPort]]) {
        const p = document.createElement('div');
        p.textContent = `${label}: ${value}`;
        $('info').appendChild(p);
    }
    $('status').textContent = `Clients: ${status.enabledClients} enabled of ${status.registeredClients}, `
        + `${status.recentClients} seen in the last minute, ${status.clientConnections} connected; `
        + `${status.configuredDatabases} databases configured.`;
    renderRoles(roles);
    renderClients(clients, roles);
    renderConnections(connections, clients);
    await audit();
}

function renderRoles(roles) {
    const select = $('invite-role');
    select.innerHTML = '';
    $('roles').innerHTML = '';
    for (const role of roles) {
        const option = document.createElement('option');
        option.value = option.textContent = role.roleId;
        select.appendChild(option);
        const row = document.createElement('tr');
        cell(row, role.roleId);
        cell(row, role.name);
        cell(row, role.kind);
        cell(row, role.effect);
        cell(row, (role.rules || []).join(', '));
        row.addEventListener('click', () => {
            const form = $('role-form');
            form.roleId.value = role.roleId;
            form.name.value = role.name;
            form.kind.value = role.kind;
            form.effect.value = role.effect;
            form.rules.value = (role.rules || []).join('\n');
        });
        $('roles').appendChild(row);
    }
}

function renderClients(clients, roles) {
    $('clients').innerHTML = '';
    for (const client of clients) {
        const row = document.createElement('tr');
        cell(row, client.name);
        cell(row, client.clientId, 'mono');
        const roleCell = cell(row, '');
        const select = document.createElement('select');
        for (const role of roles) {
            const option = document.createElement('option');
            option.value = option.textContent = role.roleId;
            select.appendChild(option);
        }
        select.value = client.roleId;
        select.addEventListener('change', () => api('PUT', `/api/admin/clients/${client.fingerprint}/role`,
            {roleId: select.value}).then(refresh).catch(e => message(e.message)));
        roleCell.appendChild(select);
        cell(row, time(client.authorizedUntil));
        cell(row, [client.allowedIp, client.allowedMac].filter(Boolean).join(' / ') || 'any');
        const actions = cell(row, '');
        button(actions, 'Rename', async () => {
            const name = prompt('Client name', client.name);
            if (name !== null) {
                await api('PUT', `/api/admin/clients/${client.fingerprint}/name`, {name});
                await refresh();
            }
        });
        button(actions, 'Revoke', async () => {
            if (confirm(`Revoke ${client.name || client.clientId}?`)) {
                await api('POST', `/api/admin/clients/${client.fingerprint}/revoke`);
                await refresh();
            }
        });
        $('clients').appendChild(row);
    }
}

function renderConnections(connections, clients) {
    $('connections').innerHTML = '';
    for (const entry of connections) {
        const connection = entry.connection;
        const row = document.createElement('tr');
        cell(row, connection.dbName);
        cell(row, connection.dbType);
        cell(row, `${connection.dbHost}:${connection.dbPort}/${connection.dbSid}`);
        cell(row, connection.dbUser);
        const grants = cell(row, '');
        for (const client of clients) {
            const label = document.createElement('label');
            const box = document.createElement('input');
            box.type = 'checkbox';
            box.checked = entry.clients.includes(client.clientId);
            box.addEventListener('change', () => {
                const selected = [...grants.querySelectorAll('input')].filter(b => b.checked).map(b => b.value);
                api('PUT', `/api/admin/connections/${connection.id}/grants`, {clients: selected})
                    .then(refresh).catch(e => message(e.message));
            });
            box.value = client.clientId;
            label.appendChild(box);
            label.appendChild(document.createTextNode(client.name || client.clientId));
            grants.appendChild(label);
        }
        const actions = cell(row, '');
        button(actions, 'Test', async () => {
            const result = await api('POST', `/api/admin/connections/${connection.id}/test`);
            message(result.code === 200 ? `${connection.dbName}: connection succeeded` : `${connection.dbName}: ${result.msg}`);
        });
        button(actions, 'Delete', async () => {
            if (confirm(`Delete ${connection.dbName}?`)) {
                await api('DELETE', `/api/admin/connections/${connection.id}`);
                await refresh();
            }
        });
        $('connections').appendChild(row);
    }
}

async function audit() {
    const form = $('audit-form');
    const query = new URLSearchParams({page: '1', size: '50', client: form.client.value,
        sqlOnly: form.sqlOnly.checked ? 'true' : 'false'});
    const page = await api('GET', `/api/admin/audit?${query}`);
    $('audit').innerHTML = '';
    for (const entry of page.rows) {
        const row = document.createElement('tr');
        cell(row, new Date(entry.exec_time).toLocaleString());
        cell(row, entry.client_name || entry.client_id);
        cell(row, entry.operation);
        cell(row, entry.outcome);
        cell(row, entry.db_identifier);
        cell(row, entry.sql_preview, 'mono');
        $('audit').appendChild(row);
    }
}

$('setup-form').addEventListener('submit', event => {
    event.preventDefault();
    api('POST', '/api/auth/setup', formData(event.target))
        .then(() => { show('setup', false); show('login', true); message('Administrator created; sign in.'); })
        .catch(e => message(e.message));
});

$('login-form').addEventListener('submit', event => {
    event.preventDefault();
    api('POST', '/api/auth/login', formData(event.target)).then(signedIn).catch(e => message(e.message));
});

$('invite-form').addEventListener('submit', event => {
    event.preventDefault();
    const data = formData(event.target);
    const body = {name: data.name, roleId: data.roleId, ip: data.ip, mac: data.mac};
    if (data.until) body.authorizedUntil = new Date(data.until).getTime();
    api('POST', '/api/admin/invitations', body)
        .then(result => { $('invitation').value = result.invitation; message(''); })
        .catch(e => message(e.message));
});

$('connection-form').addEventListener('submit', event => {
    event.preventDefault();
    const data = formData(event.target);
    data.dbPort = Number(data.dbPort);
    api('POST', '/api/admin/connections', data)
        .then(() => { event.target.reset(); return refresh(); })
        .catch(e => message(e.message));
});

$('role-form').addEventListener('submit', event => {
    event.preventDefault();
    const data = formData(event.target);
    const role = {roleId: data.roleId, name: data.name, kind: data.kind, effect: data.effect,
        rules: data.rules.split('\n').map(rule => rule.trim()).filter(Boolean)};
    api('PUT', `/api/admin/roles/${encodeURIComponent(role.roleId)}`, role).then(refresh).catch(e => message(e.message));
});

$('audit-form').addEventListener('submit', event => {
    event.preventDefault();
    audit().catch(e => message(e.message));
});

$('password-form').addEventListener('submit', event => {
    event.preventDefault();
    api('POST', '/api/auth/password', formData(event.target))
        .then(() => { event.target.reset(); message('Password changed.'); })
        .catch(e => message(e.message));
});

$('logout').addEventListener('click', () => {
    api('POST', '/api/auth/logout').then(() => location.reload()).catch(e => message(e.message));
});

start().catch(e => message(e.message));
