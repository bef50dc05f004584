/*
 * Shows an internal window that lists contracts from a MySQL database and opens one in a separate
 * viewer when its row is double-clicked. The constructor first fetches connection settings over
 * HTTP into the `dbUrl`, `dbUser` and `dbPass` fields, then builds the widgets, then runs an
 * initial search. That order matters because both the situation combo box and `pesquisar` read
 * those fields and do nothing useful while they are null. Every search and every lookup opens and
 * closes its own JDBC connection. The table keeps the contract id in a hidden first column, which
 * `abrirVisualizacao` reads back.
 */
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Key;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class ConsultaContratos extends JInternalFrame {

    private static final String URL_PARAMETROS = "http://parametros.example/sigmus/includes/parametros.php";
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";
    
    private String usuarioLogado;
    /**
     * Stay null when the settings request fails or is not answered with HTTP 200; `pesquisar` and
     * `carregarSituacoes` test for that.
     */
    private String dbUrl, dbUser, dbPass;

    private JTextField txtBusca;
    private JComboBox<String> cboFiltroSituacao;
    private JTable tabela;
    private DefaultTableModel modelo;
    private JLabel lblTotal;

    public ConsultaContratos(String usuarioLogado) {
        // Title, not resizable, closable, maximizable and iconifiable, in that argument order.
        super("Consulta de Contratos", false, true, true, true);
        this.usuarioLogado = usuarioLogado;
        setSize(1000, 600);
        setFrameIcon(getIcone16("/icones/interface/Buscar.png"));

        carregarConfiguracoes();
        inicializarComponentes();
        montarLayout();

        // The frame is usually added to a desktop pane after construction, so centring waits until
        // it has an ancestor and a desktop size exists.
        addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
                centralizar();
            }
            @Override
            public void ancestorRemoved(AncestorEvent event) {}
            @Override
            public void ancestorMoved(AncestorEvent event) {}
        });

        pesquisar();
    }

    private void inicializarComponentes() {
        // Filtros
        txtBusca = new JTextField();
        txtBusca.setToolTipText("Busque por Código, Nome do Contratante ou Palavra-chave no Objeto");
        // Pressing Enter in the field runs the same search as the button.
        txtBusca.addActionListener(e -> pesquisar());

        cboFiltroSituacao = new JComboBox<>();
        cboFiltroSituacao.addItem("TODOS"); 
        carregarSituacoes();

        // Tabela - 7 Colunas
        modelo = new DefaultTableModel(new Object[]{"ID", "Código", "Contratante Principal", "Objeto / Descrição", "Início", "Término", "Situação"}, 0) {
            // Every cell is read-only, so a double-click reaches the mouse listener instead of
            // starting an edit.
            @Override
            public boolean isCellEditable(int row, int column) { return false; }
        };
        tabela = new JTable(modelo);
        tabela.setRowHeight(25);
        // Column order must stay fixed because `abrirVisualizacao` reads the id from view column
        // 0.
        tabela.getTableHeader().setReorderingAllowed(false);
        
        // Ocultar ID
        tabela.getColumnModel().getColumn(0).setMinWidth(0);
        // The id column stays in the model but gets zero width, so the user never sees it.
        tabela.getColumnModel().getColumn(0).setMaxWidth(0);
        tabela.getColumnModel().getColumn(0).setWidth(0);

        // Larguras
        tabela.getColumnModel().getColumn(1).setPreferredWidth(100); // Codigo
        tabela.getColumnModel().getColumn(2).setPreferredWidth(220); // Contratante
        tabela.getColumnModel().getColumn(3).setPreferredWidth(250); // Objeto
        tabela.getColumnModel().getColumn(4).setPreferredWidth(90);  // Inicio
        tabela.getColumnModel().getColumn(5).setPreferredWidth(90);  // Termino
        tabela.getColumnModel().getColumn(6).setPreferredWidth(100); // Situacao

        // Centralizar Datas e Código
        DefaultTableCellRenderer center = new DefaultTableCellRenderer();
        center.setHorizontalAlignment(SwingConstants.CENTER);
        tabela.getColumnModel().getColumn(1).setCellRenderer(center);
        tabela.getColumnModel().getColumn(4).setCellRenderer(center);
        tabela.getColumnModel().getColumn(5).setCellRenderer(center);
        tabela.getColumnModel().getColumn(6).setCellRenderer(center);

        lblTotal = new JLabel("Registros encontrados: 0");

        // Listener: Abrir Contrato Completo
        tabela.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Acts only on a double-click over a selected row.
                if (e.getClickCount() == 2 && tabela.getSelectedRow() != -1) {
                    abrirVisualizacao();
                }
            }
        });
    }

    private void montarLayout() {
        JPanel main = new JPanel(new MigLayout("fill, insets 10", "[grow]", "[][grow][]"));

        // Painel Superior: Filtros
        JPanel pnlFiltro = new JPanel(new MigLayout("insets 5", "[][][][grow][]", "[]"));
        pnlFiltro.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Pesquisa", TitledBorder.LEFT, TitledBorder.TOP));
        
        pnlFiltro.add(new JLabel("Situação:"));
        // The `!` makes the 150-pixel width fixed instead of preferred.
        pnlFiltro.add(cboFiltroSituacao, "width 150!");
        
        pnlFiltro.add(new JLabel("Buscar:"), "gapleft 15");
        pnlFiltro.add(txtBusca, "growx");
        
        JButton btnPesquisar = new JButton("Pesquisar");
        btnPesquisar.setIcon(getIcone16("/icones/interface/Buscar.png"));
        btnPesquisar.addActionListener(e -> pesquisar());
        pnlFiltro.add(btnPesquisar, "gapleft 10");

        main.add(pnlFiltro, "growx, wrap");

        // Tabela
        main.add(new JScrollPane(tabela), "grow, wrap");

        // Rodapé
        JPanel pnlRodape = new JPanel(new MigLayout("insets 0", "[grow][]", "[]"));
        pnlRodape.add(lblTotal);
        main.add(pnlRodape, "growx");

        setContentPane(main);
    }

    private void pesquisar() {
        // Without configuration there is nothing to connect to, so the user is warned and the
        // table is left as is.
        if (dbUrl == null || dbUser == null) {
            JOptionPane.showMessageDialog(this, "Não foi possível conectar. Verifique sua conexão com a internet.", "Erro de Conexão", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Clears old rows before querying, so a failed query leaves an empty table.
        modelo.setRowCount(0);
        String termo = txtBusca.getText().trim();
        String filtroSit = (String) cboFiltroSituacao.getSelectedItem();

        // Busca o nome da primeira parte com papel 'CONTRATANTE'
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT c.id, c.codigo, c.objeto, c.data_inicio, c.data_termino, c.situacao, ");
        sql.append("(SELECT p.nome FROM tblcontrato_partes p WHERE p.id_contrato = c.id AND p.papel = 'CONTRATANTE' LIMIT 1) as nome_contratante ");
        sql.append("FROM tblcontratos c WHERE 1=1 ");
        
        if (!termo.isEmpty()) {
            sql.append("AND (c.codigo LIKE ? OR c.objeto LIKE ? OR ");
            sql.append("EXISTS (SELECT 1 FROM tblcontrato_partes p2 WHERE p2.id_contrato = c.id AND p2.nome LIKE ?)) ");
        }
        
        if (filtroSit != null && !"TODOS".equals(filtroSit)) {
            sql.append("AND c.situacao = ? ");
        }
        
        sql.append("ORDER BY c.data_cadastro DESC");

        try (Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);
             PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            
            // Parameters are bound in the same order their placeholders were appended, with `idx`
            // counting positions: for term "obra" and situation "ATIVO", positions 1 to 3 get
            // "%obra%" and position 4 gets "ATIVO"; with no term, "ATIVO" goes to position 1.
            int idx = 1;
            if (!termo.isEmpty()) {
                // Wrapping the term in % turns LIKE into a substring match on code, object text
                // and any party name.
                String like = "%" + termo + "%";
                ps.setString(idx++, like); // Codigo
                ps.setString(idx++, like); // Objeto
                ps.setString(idx++, like); // Nome da Parte
            }
            if (filtroSit != null && !"TODOS".equals(filtroSit)) {
                ps.setString(idx++, filtroSit);
            }

            try (ResultSet rs = ps.executeQuery()) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                while (rs.next()) {
                    // Null dates become empty cells; others are shown as day/month/year.
                    String dtIni = rs.getDate("data_inicio") != null ? sdf.format(rs.getDate("data_inicio")) : "";
                    String dtFim = rs.getDate("data_termino") != null ? sdf.format(rs.getDate("data_termino")) : "";
                    String contratante = rs.getString("nome_contratante");
                    
                    // Sem parte com papel 'CONTRATANTE', mostra "(Sem Contratante)"
                    if (contratante == null) contratante = "(Sem Contratante)";

                    modelo.addRow(new Object[]{
                        rs.getInt("id"),
                        rs.getString("codigo"),
                        contratante,
                        rs.getString("objeto"),
                        dtIni,
                        dtFim,
                        rs.getString("situacao")
                    });
                }
            }
            // Only reached after a successful query; on an exception the label keeps its previous
            // count.
            lblTotal.setText("Registros encontrados: " + modelo.getRowCount());

        } catch (Exception e) {
             JOptionPane.showMessageDialog(this, "Erro ao pesquisar: " + e.getMessage());
        }
    }

    private void abrirVisualizacao() {
        int row = tabela.getSelectedRow();
        if (row == -1) return;
        
        // The viewer is added to the same desktop pane, so nothing opens while this frame has
        // none.
        if (getDesktopPane() == null) return;

        // The row is a view index and the id sits in view column 0; this holds because there is no
        // sorter and columns cannot be reordered.
        int idContrato = (int) tabela.getValueAt(row, 0);
        
        VisualizarContrato frame = new VisualizarContrato(idContrato, usuarioLogado);
        
        getDesktopPane().add(frame);
        frame.setVisible(true);
        centralizarFrame(frame);
    }

    private void centralizarFrame(JInternalFrame frame) {
        Dimension d = getDesktopPane().getSize();
        Dimension f = frame.getSize();
        // Puts the frame's top-left corner at half the leftover space: a 1200x800 desktop and a
        // 1000x600 frame give (100, 100). A frame larger than the desktop gets negative
        // coordinates.
        frame.setLocation((d.width - f.width) / 2, (d.height - f.height) / 2);
        // Selection can be vetoed; any exception is ignored and the frame simply stays unselected.
        try { frame.setSelected(true); } catch (Exception ex) {}
    }

    public void centralizar() {
        if (getDesktopPane() != null) centralizarFrame(this);
    }

    private void carregarSituacoes() {
        if (dbUrl == null || dbUser == null) return;
        try (Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT situacao_contrato FROM tblsituacao_contrato ORDER BY situacao_contrato")) {
            while(rs.next()) cboFiltroSituacao.addItem(rs.getString(1));
        } catch (Exception e) {
            System.err.println("Erro ao carregar lista de situações: " + e.getMessage());
        }
    }

    private void carregarConfiguracoes() {
        Properties props = new Properties();
        try {
            URL url = new URL(URL_PARAMETROS);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Each of connecting and reading is limited to 5000 ms, so an unreachable server
            // delays the constructor by at most about that much per phase.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            if (conn.getResponseCode() == 200) {
                try (InputStream input = conn.getInputStream()) {
                    // The response body is parsed as a Java properties file.
                    props.load(input);
                }
                dbUser = props.getProperty("db.user");
                dbPass = decrypt(props.getProperty("db.pass", ""));
                // Built from `db.host`, `db.port` and `db.name`; a missing key is concatenated as
                // the text "null".
                dbUrl = "jdbc:mysql://" + props.getProperty("db.host") + ":" + props.getProperty("db.port") + "/" + props.getProperty("db.name");
            } else {
                 System.err.println("Falha ao acessar os parâmetros na web. HTTP Code: " + conn.getResponseCode());
            }
        } catch (Exception e) {
            System.err.println("Erro ao carregar configurações de conexão: " + e.getMessage());
        }
    }

    private String decrypt(String textoCifrado) {
        try {
            Key key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // The Base64 text is decoded to bytes, decrypted with AES, and the result is turned
            // into a String using the platform charset.
            return new String(cipher.doFinal(Base64.getDecoder().decode(textoCifrado)));
        } catch (Exception e) {
            // On any failure the input is returned unchanged, so a value that is not encrypted is
            // used as is.
            return textoCifrado; 
        }
    }
    
    private ImageIcon getIcone16(String path) {
        try {
            URL url = getClass().getResource(path);
            // Returns null when the resource is not on the classpath, so callers get no icon
            // instead of an exception.
            if (url == null) return null;
            // Each icon is scaled to 16x16 pixels.
            return new ImageIcon(new ImageIcon(url).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
        } catch (Exception e) { return null; }
    }
}
