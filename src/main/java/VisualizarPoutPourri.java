/*
 * Shows one pout-pourri record in an internal frame and lets the user edit its header fields and
 * its list of musical works. The constructor runs a fixed sequence: it reads connection settings
 * from a remote properties file, builds and wires the widgets, then fills them from the database.
 * The work list lives only in the table model until save, where one transaction updates the
 * header, deletes every item row and re-inserts the table's rows. Picking a work and viewing a
 * work open other internal frames on the same desktop, and their callbacks feed rows back or
 * trigger a reload.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.MaskFormatter;

import net.miginfocom.swing.MigLayout;

public class VisualizarPoutPourri extends JInternalFrame {

    /**
     * Properties source read by carregarConfiguracoes; it must supply db.user, db.pass, db.host,
     * db.port and db.name.
     */
    private static final String URL_CONFIG = "http://aplicacao.example/sigmus/includes/parametros.php";
    /**
     * Its bytes form the AES key in decrypt, so its length must be a valid AES key size (16, 24 or
     * 32 bytes) or decryption falls back to the raw value.
     */
    private static final String SECRET_KEY = "CHANGE_ME_16BYTE";

    // Cores Azuis Padronizadas
    private final Color AZUL_LABEL = new Color(0, 0, 128); // Azul Marinho

    private String dbUrl;
    private String dbUser;
    private String dbPass;
    /**
     * Primary key of the record shown; both the loading queries and every statement in the save
     * filter on it.
     */
    private int idPoutPourri;
    /**
     * Written into usuario_atualizacao on save and passed to the work detail frame.
     */
    private String usuarioLogado;

    // --- 1. COMPONENTES DE INTERFACE ---

    // Barra de Ferramentas
    private JButton btnSalvar;
    private JButton btnCancelar;
    private JButton btnFechar;

    // Dados Gerais
    private JTextField txtCodigo;
    private JTextField txtTitulo;
    private JTextField txtIswc;
    private JTextField txtCodEcad;
    private JFormattedTextField txtDuracaoTotal;

    // Tabela de Obras
    private JTable tblObras;
    private DefaultTableModel modelObras;
    private JButton btnAdicionarObra;
    private JButton btnRemoverObra;
    private JButton btnSomarDuracao;

    // Auditoria
    private JTextField txtUserCad;
    private JTextField txtDataCad;
    private JTextField txtUserAtu;
    private JTextField txtDataAtu;

    public VisualizarPoutPourri(int idPoutPourri, String usuarioLogado) {
        // Title, then resizable false, closable true, maximizable false, iconifiable true.
        super("Detalhes do Pout-Pourri", false, true, false, true);
        this.idPoutPourri = idPoutPourri;
        this.usuarioLogado = usuarioLogado;

        setSize(850, 600);

        // ÍCONE DO FORMULÁRIO
        setFrameIcon(getIcone16("/icones/poutpourri/PoutPourri.png"));

        // Must run before carregarDados, which needs dbUrl, dbUser and dbPass.
        carregarConfiguracoes();
        // Runs before any child component is created, so the new widgets pick up the system look
        // and feel; updateComponentTreeUI only restyles the frame itself at this point.
        aplicarTemaWindows();

        // Creates every widget field; layout, event wiring and the uppercase filter all
        // dereference these fields, so this call must come first.
        inicializarComponentes();
        construirLayout();
        configurarEventos();
        // Installed before carregarDados, so text loaded with setText also passes through the
        // filter and shows uppercase.
        aplicarMaiusculas(txtTitulo, txtIswc, txtCodEcad);

        carregarDados();

        // Deferred because the desktop pane is null until the caller adds this frame to one; e.g.
        // desktop 1280x800 and frame 850x600 give location (215, 100).
        SwingUtilities.invokeLater(() -> {
            if (getDesktopPane() != null) {
                Dimension d = getDesktopPane().getSize();
                Dimension f = getSize();
                setLocation((d.width - f.width) / 2, (d.height - f.height) / 2);
            }
        });
    }

    private void inicializarComponentes() {
        // 1. Toolbar - Ícones 16x16
        btnSalvar = criarBotaoToolbar("/icones/interface/Confirmar.png", "Salvar Alterações");
        btnCancelar = criarBotaoToolbar("/icones/interface/Cancelar.png", "Cancelar");
        btnFechar = criarBotaoToolbar("/icones/interface/Sair.png", "Sair");

        // 2. Inputs
        txtCodigo = new JTextField();
        txtCodigo.setEditable(false);
        txtCodigo.setBackground(new Color(240, 240, 240));
        txtCodigo.setHorizontalAlignment(SwingConstants.CENTER);
        txtCodigo.setFont(new Font("Tahoma", Font.BOLD, 12));

        txtTitulo = new JTextField();
        txtIswc = new JTextField();
        txtCodEcad = new JTextField();

        try {
            // Fixed hh:mm:ss shape; the '0' placeholder makes an untouched field read 00:00:00
            // instead of blanks.
            MaskFormatter m = new MaskFormatter("##:##:##");
            m.setPlaceholderCharacter('0');
            txtDuracaoTotal = new JFormattedTextField(m);
            txtDuracaoTotal.setHorizontalAlignment(SwingConstants.CENTER);
        } catch (Exception e) {
            // Reached only if the mask pattern is rejected; the field then accepts free text.
            txtDuracaoTotal = new JFormattedTextField();
        }

        // 3. Tabela
        modelObras = new DefaultTableModel(new Object[]{"ID", "Código", "Título da Obra", "N° Execuções", "Duração"}, 0) {
            // Only executions and duration are editable; the hidden ID, code and title come from
            // the work search or the database.
            @Override public boolean isCellEditable(int row, int column) { 
                // Permitir editar N° Execuções (3) e Duração (4)
                return column == 3 || column == 4; 
            }
        };
        tblObras = new JTable(modelObras);
        tblObras.setRowHeight(24);
        tblObras.setToolTipText("Duplo clique para visualizar detalhes da Obra Musical");
        tblObras.getTableHeader().setReorderingAllowed(false);

        // Ajuste de Colunas
        tblObras.getColumnModel().getColumn(0).setMinWidth(0); tblObras.getColumnModel().getColumn(0).setMaxWidth(0); tblObras.getColumnModel().getColumn(0).setWidth(0);
        tblObras.getColumnModel().getColumn(1).setPreferredWidth(100); tblObras.getColumnModel().getColumn(1).setMaxWidth(120);
        tblObras.getColumnModel().getColumn(2).setPreferredWidth(300);
        tblObras.getColumnModel().getColumn(3).setPreferredWidth(80); tblObras.getColumnModel().getColumn(3).setMaxWidth(100);
        tblObras.getColumnModel().getColumn(4).setPreferredWidth(90); tblObras.getColumnModel().getColumn(4).setMaxWidth(110);

        // -----------------------------------------------------------------
        // BOTÕES DA TABELA COM ÍCONES (16x16)
        // -----------------------------------------------------------------
        btnAdicionarObra = new JButton("Adicionar");
        btnAdicionarObra.setIcon(getIcone16("/icones/interface/Adicionar.png"));

        btnRemoverObra = new JButton("Remover");
        btnRemoverObra.setIcon(getIcone16("/icones/interface/Excluir.png"));

        btnSomarDuracao = new JButton("Calcular Duração");
        btnSomarDuracao.setIcon(getIcone16("/icones/interface/Calculadora.png"));
        
        // 4. Auditoria
        txtUserCad = criarCampoLeitura(); txtDataCad = criarCampoLeitura();
        txtUserAtu = criarCampoLeitura(); txtDataAtu = criarCampoLeitura();
    }

    private void construirLayout() {
        getContentPane().setLayout(new BorderLayout());

        // TOOLBAR
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY)); 
        toolBar.add(btnSalvar);
        toolBar.add(btnCancelar);
        toolBar.addSeparator();
        toolBar.add(btnFechar);
        getContentPane().add(toolBar, BorderLayout.NORTH);

        // MAIN PANEL
        JPanel pnlMain = new JPanel(new MigLayout("fill, insets 10", "[grow]", "[][grow][]"));

        // DADOS
        JPanel pnlDados = criarPainelComBordaAzul("Dados do Pout-Pourri");
        // Four columns: label, field, label, field; "span 3" below lets the title field cross both
        // field columns.
        pnlDados.setLayout(new MigLayout("fillx, insets 8", "[right]10[grow, fill]20[right]10[grow, fill]", "[]8[]8[]"));
        
        pnlDados.add(criarLabelAzul("Código:")); pnlDados.add(txtCodigo);
        pnlDados.add(criarLabelAzul("Duração Total:")); pnlDados.add(txtDuracaoTotal, "wrap");
        
        pnlDados.add(criarLabelAzul("Título * :")); pnlDados.add(txtTitulo, "span 3, wrap");
        
        pnlDados.add(criarLabelAzul("ISWC:")); pnlDados.add(txtIswc);
        pnlDados.add(criarLabelAzul("Cód. ECAD:")); pnlDados.add(txtCodEcad, "wrap");
        
        pnlMain.add(pnlDados, "growx, wrap");

        // ITENS
        JPanel pnlItens = criarPainelComBordaAzul("Composição (Obras Musicais)");
        pnlItens.setLayout(new MigLayout("fill, insets 5", "[grow]", "[]5[grow]"));
        
        JPanel pnlTools = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
        pnlTools.setBackground(new Color(245, 245, 245));
        pnlTools.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
        
        pnlTools.add(btnAdicionarObra);
        pnlTools.add(btnRemoverObra);
        pnlTools.add(Box.createHorizontalStrut(10));
        pnlTools.add(new JSeparator(SwingConstants.VERTICAL));
        pnlTools.add(Box.createHorizontalStrut(10));
        
        // Botão Calcular com ícone
        pnlTools.add(btnSomarDuracao);
        
        pnlItens.add(pnlTools, "growx, wrap");
        
        pnlItens.add(new JScrollPane(tblObras), "grow");
        pnlMain.add(pnlItens, "growx, growy, wrap");

        // AUDITORIA
        JPanel pnlAud = new JPanel(new MigLayout("fillx, insets 0", "[right][140!]15[right][grow]", "[]2[]"));
        pnlAud.add(criarLabelAzul("Cadastrado em:")); pnlAud.add(txtDataCad, "growx");
        pnlAud.add(criarLabelAzul("Por:")); pnlAud.add(txtUserCad, "growx, wrap");
        pnlAud.add(criarLabelAzul("Atualizado em:")); pnlAud.add(txtDataAtu, "growx");
        pnlAud.add(criarLabelAzul("Por:")); pnlAud.add(txtUserAtu, "growx");
        pnlMain.add(pnlAud, "growx");

        getContentPane().add(pnlMain, BorderLayout.CENTER);
    }

    private void configurarEventos() {
        btnSalvar.addActionListener(this::acaoAtualizar);
        btnCancelar.addActionListener(e -> dispose());
        btnFechar.addActionListener(e -> dispose());

        btnAdicionarObra.addActionListener(e -> abrirBuscaObra());
        btnSomarDuracao.addActionListener(e -> calcularDuracaoTotal());
        btnRemoverObra.addActionListener(e -> {
            // Cancels rather than commits, so a half-typed value is not written into a row that is
            // about to be removed or shifted.
            if (tblObras.isEditing()) tblObras.getCellEditor().cancelCellEditing();
            if (tblObras.getSelectedRow() != -1) {
                modelObras.removeRow(tblObras.getSelectedRow());
                // Keeps the header total in step with the remaining rows; an empty table gives
                // 00:00:00.
                calcularDuracaoTotal();
            }
        });

        tblObras.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // Requires a selected row because the double click may land below the last row.
                if (e.getClickCount() == 2 && tblObras.getSelectedRow() != -1) { abrirVisualizacaoObra(); }
            }
        });
    }

    // --- LÓGICA ---

    private void carregarDados() {
        // One connection serves both queries; try-with-resources closes it on success and on
        // error.
        try (Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPass)) {
            PreparedStatement ps = conn.prepareStatement("SELECT * FROM tblpoutpourri WHERE id = ?");
            ps.setInt(1, idPoutPourri);
            ResultSet rs = ps.executeQuery();
            
            // Only the first matching row is used; if none matches, the header fields stay empty
            // but the item query still runs.
            if (rs.next()) {
                txtCodigo.setText(rs.getString("codigo_poutpourri"));
                txtTitulo.setText(rs.getString("titulo"));
                txtDuracaoTotal.setText(rs.getString("duracao_total"));
                txtIswc.setText(rs.getString("iswc"));
                txtCodEcad.setText(rs.getString("cod_ecad"));
                
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                txtUserCad.setText(rs.getString("usuario_cadastro"));
                // Timestamps show as dd/MM/yyyy HH:mm, e.g. 05/03/2024 14:07; a null date leaves
                // the field blank.
                if(rs.getTimestamp("data_cadastro") != null) txtDataCad.setText(sdf.format(rs.getTimestamp("data_cadastro")));
                
                // Isolated so that a SQLException reading the update columns leaves only those two
                // fields blank while the rest of the record still loads.
                try {
                    txtUserAtu.setText(rs.getString("usuario_atualizacao"));
                    if(rs.getTimestamp("data_atualizacao") != null) txtDataAtu.setText(sdf.format(rs.getTimestamp("data_atualizacao")));
                } catch(SQLException ex) {}
            }
            
            String sqlItens = "SELECT i.id_obra, o.codigo_obra, o.titulo, i.n_execucoes, i.duracao_item " + 
                             "FROM tblpoutpourri_itens i " + 
                             "JOIN tblobras o ON i.id_obra = o.id " + 
                             "WHERE i.id_poutpourri = ?";
            
            ps = conn.prepareStatement(sqlItens);
            ps.setInt(1, idPoutPourri);
            rs = ps.executeQuery();
            // Limpa a tabela para não duplicar itens ao recarregar
            modelObras.setRowCount(0);
            while(rs.next()) {
                // Rows loaded here hold an Integer for executions and a String for duration, while
                // rows added by the search hold Strings; all reading code goes through toString or
                // a String cast.
                modelObras.addRow(new Object[]{
                    rs.getInt("id_obra"), rs.getString("codigo_obra"), rs.getString("titulo"),
                    rs.getInt("n_execucoes"), rs.getString("duracao_item")
                });
            }
        } catch (Exception e) { JOptionPane.showMessageDialog(this, "Erro ao carregar: " + e.getMessage()); }
    }

    private void acaoAtualizar(ActionEvent e) {
        // Commits a pending cell edit, so a value still in the editor is saved.
        if (tblObras.isEditing()) tblObras.getCellEditor().stopCellEditing();
        if (txtTitulo.getText().trim().isEmpty()) { JOptionPane.showMessageDialog(this, "O Título é obrigatório."); return; }
        if (modelObras.getRowCount() == 0) { JOptionPane.showMessageDialog(this, "Adicione ao menos uma obra."); return; }

        Connection conn = null;
        try {
            conn = DriverManager.getConnection(dbUrl, dbUser, dbPass);
            // Header update, delete and inserts either all take effect together at commit or are
            // rolled back together.
            conn.setAutoCommit(false);

            // UPDATE CABEÇALHO
            String sqlHead = "UPDATE tblpoutpourri SET titulo=?, duracao_total=?, iswc=?, cod_ecad=?, usuario_atualizacao=?, data_atualizacao=NOW() WHERE id=?";
            PreparedStatement psHead = conn.prepareStatement(sqlHead);
            psHead.setString(1, txtTitulo.getText());
            // Saved exactly as shown in the field; it is not recomputed from the rows here, so the
            // total reflects the last calculation or manual entry.
            psHead.setString(2, txtDuracaoTotal.getText());
            psHead.setString(3, txtIswc.getText());
            psHead.setString(4, txtCodEcad.getText());
            psHead.setString(5, usuarioLogado);
            psHead.setInt(6, idPoutPourri);
            psHead.executeUpdate();

            // DELETE ITENS ANTIGOS
            PreparedStatement psDel = conn.prepareStatement("DELETE FROM tblpoutpourri_itens WHERE id_poutpourri=?");
            psDel.setInt(1, idPoutPourri);
            psDel.executeUpdate();

            // INSERT NOVOS ITENS
            String sqlItem = "INSERT INTO tblpoutpourri_itens (id_poutpourri, id_obra, n_execucoes, duracao_item) VALUES (?,?,?,?)";
            PreparedStatement psItem = conn.prepareStatement(sqlItem);
            
            for(int i=0; i < modelObras.getRowCount(); i++) {
                // A non-numeric executions cell throws NumberFormatException, which the catch
                // below turns into a rollback and an error dialog.
                int idObra = Integer.parseInt(modelObras.getValueAt(i, 0).toString());
                int exec = Integer.parseInt(modelObras.getValueAt(i, 3).toString());
                String dur = modelObras.getValueAt(i, 4).toString();
                
                psItem.setInt(1, idPoutPourri); psItem.setInt(2, idObra);
                psItem.setInt(3, exec); psItem.setString(4, dur);
                psItem.addBatch();
            }
            // All rows go in one batch within the open transaction.
            psItem.executeBatch();

            conn.commit();
            JOptionPane.showMessageDialog(this, "Pout-Pourri atualizado com sucesso!");
            // The frame closes only after a successful commit; on failure it stays open with the
            // user's edits intact.
            dispose();

        } catch (Exception ex) {
            // Rollback is attempted for any exception, parsing errors included, before the message
            // is shown.
            try { if(conn!=null) conn.rollback(); } catch(SQLException ig) {}
            JOptionPane.showMessageDialog(this, "Erro ao atualizar: " + ex.getMessage());
        } finally {
            try { if(conn!=null) conn.close(); } catch(SQLException ig) {}
        }
    }

    // --- MÉTODOS AUXILIARES (MODAIS) ---

    private void abrirBuscaObra() {
        // Without a desktop pane there is nowhere to place the search frame, so the click does
        // nothing.
        if(getDesktopPane() == null) return;
        PoutPourriBuscaObra busca = new PoutPourriBuscaObra(dados -> {
            // The callback array maps index 0 to ID, 1 to code and 2 to title; new rows start with
            // 1 execution and 00:00:00, and the total is not recalculated here. Works already in
            // the table are not checked, so the same ID can appear in several rows.
            modelObras.addRow(new Object[]{ dados[0], dados[1], dados[2], "1", "00:00:00" });
        });
        getDesktopPane().add(busca);
        busca.setVisible(true);
        Dimension d = getDesktopPane().getSize();
        // Centered after setVisible, using the size the search frame set for itself.
        busca.setLocation((d.width - busca.getWidth()) / 2, (d.height - busca.getHeight()) / 2);
    }

    private void abrirVisualizacaoObra() {
        if(getDesktopPane() == null) return;
        int row = tblObras.getSelectedRow();
        if(row == -1) return;
        // Reads through the view; with column reordering disabled and no sorter, view row and
        // model column 0 match the model.
        int idObra = Integer.parseInt(tblObras.getValueAt(row, 0).toString());
        try {
            // When the detail frame calls back, the whole record and list are reloaded so changed
            // codes or titles show here.
            Runnable callback = () -> carregarDados();
            VisualizarObraMusical frame = new VisualizarObraMusical(idObra, usuarioLogado, callback);
            getDesktopPane().add(frame);
            frame.setVisible(true);
            Dimension d = getDesktopPane().getSize(); Dimension f = frame.getSize();
            frame.setLocation((d.width - f.width) / 2, (d.height - f.height) / 2);
            // setSelected can throw PropertyVetoException, one reason this block sits inside the
            // try.
            frame.setSelected(true);
        } catch(Exception ex) { JOptionPane.showMessageDialog(this, "Não foi possível abrir a obra: " + ex.getMessage()); }
    }

    private void calcularDuracaoTotal() {
        // Commits the editor first so a just-typed duration or count takes part in the sum.
        if (tblObras.isEditing()) tblObras.getCellEditor().stopCellEditing();
        long totalSegundos = 0;
        for (int i = 0; i < modelObras.getRowCount(); i++) {
            // A null duration makes split throw, which lands in the catch below like any other bad
            // value.
            String dur = (String) modelObras.getValueAt(i, 4);
            try {
                int exec = Integer.parseInt(modelObras.getValueAt(i, 3).toString());
                String[] parts = dur.split(":");
                // Expects exactly hh:mm:ss; fewer than three parts throws
                // ArrayIndexOutOfBoundsException and shows the row error.
                int h = Integer.parseInt(parts[0]); int m = Integer.parseInt(parts[1]); int s = Integer.parseInt(parts[2]);
                long segs = (h * 3600L) + (m * 60L) + s;
                // Each row counts duration times executions, e.g. 00:03:30 twice is 420 s and
                // 00:01:15 once is 75 s, for 495 s.
                totalSegundos += (segs * exec);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Valor inválido de execuções ou duração na linha " + (i + 1) + ".");
                // Stops at the first bad row and leaves the total field unchanged.
                return;
            }
        }
        // Converts back, e.g. 495 s gives 0 h, 8 min, 15 s; hours are not capped, so a total over
        // 99 h prints more than two digits.
        long h = totalSegundos / 3600; long m = (totalSegundos % 3600) / 60; long s = totalSegundos % 60;
        txtDuracaoTotal.setText(String.format("%02d:%02d:%02d", h, m, s));
    }

    private void carregarConfiguracoes() {
        Properties props = new Properties();
        try {
            URL urlConfig = new URL(URL_CONFIG);
            try (InputStream input = urlConfig.openStream()) {
                props.load(input);
                dbUser = props.getProperty("db.user"); 
                // A missing db.pass is passed as an empty string; decrypt returns its input
                // unchanged when it cannot decrypt it.
                dbPass = decrypt(props.getProperty("db.pass", ""));
                // Missing host, port or name show up as the literal text null inside the URL.
                dbUrl = "jdbc:mysql://" + props.getProperty("db.host") + ":" + props.getProperty("db.port") + "/" + props.getProperty("db.name");
            }
        } catch (Exception e) {
            System.err.println("Erro ao carregar configurações da web: " + e.getMessage());
            // Only reports the problem; construction continues and later database calls fail with
            // their own dialogs.
            JOptionPane.showMessageDialog(this, "Erro ao carregar configurações de conexão: " + e.getMessage());
        }
    }

    private String decrypt(String encrypted) { 
        try { 
            // The key bytes use the platform default charset, as does the resulting String below.
            SecretKeySpec key = new SecretKeySpec(SECRET_KEY.getBytes(), "AES"); 
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding"); 
            cipher.init(Cipher.DECRYPT_MODE, key); 
            // The input is Base64 text; decoding yields the ciphertext, whose decrypted bytes
            // become the password.
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted))); 
        } catch (Exception e) { return encrypted; } 
    }
    
    // --- VISUAL AUXILIARES ---

    private JLabel criarLabelAzul(String texto) {
        JLabel lbl = new JLabel(texto);
        lbl.setForeground(AZUL_LABEL);
        return lbl;
    }

    /**
     * Etched border with a bold blue left-aligned title, matching the label color.
     */
    private JPanel criarPainelComBordaAzul(String titulo) {
        JPanel pnl = new JPanel();
        pnl.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), 
                titulo, 
                TitledBorder.LEFT, 
                TitledBorder.TOP, 
                new Font("Tahoma", Font.BOLD, 11), 
                AZUL_LABEL));
        return pnl;
    }

    // --- Botões Toolbar (16x16) ---
    private JButton criarBotaoToolbar(String caminhoIcone, String tooltip) {
        // Icon-only button; the tooltip carries its meaning.
        JButton botao = new JButton();
        botao.setIcon(getIcone16(caminhoIcone));
        botao.setToolTipText(tooltip);
        botao.setFocusPainted(false);
        return botao;
    }
    
    private JTextField criarCampoLeitura() { 
        // Gray and non-editable, used for the audit fields the database fills.
        JTextField campo = new JTextField(); 
        campo.setEditable(false); 
        campo.setBackground(new Color(240, 240, 240)); 
        return campo; 
    }
    
    private void aplicarMaiusculas(JTextField... campos) { 
        // A single filter instance is shared by all given fields; it keeps no state, so sharing is
        // harmless.
        DocumentFilter filtro = new DocumentFilter() { 
            // insertString handles typing and replace handles paste and setText, so every way of
            // putting text in is uppercased.
            @Override public void insertString(FilterBypass fb, int off, String str, AttributeSet a) throws BadLocationException { super.insertString(fb, off, str != null ? str.toUpperCase() : null, a); } 
            @Override public void replace(FilterBypass fb, int off, int len, String str, AttributeSet a) throws BadLocationException { super.replace(fb, off, len, str != null ? str.toUpperCase() : null, a); } 
        }; 
        for (JTextField c : campos) { ((AbstractDocument) c.getDocument()).setDocumentFilter(filtro); } 
    }
    
    // Método de Ícone Padronizado
    private ImageIcon getIcone16(String caminho) {
        try {
            java.net.URL imgURL = getClass().getResource(caminho);
            if (imgURL != null) {
                ImageIcon original = new ImageIcon(imgURL);
                Image img = original.getImage();
                // Scales any source size to 16x16 so toolbar and table buttons line up.
                Image novaImg = img.getScaledInstance(16, 16, java.awt.Image.SCALE_SMOOTH);
                return new ImageIcon(novaImg);
            }
        } catch (Exception e) { }
        // A transparent 16x16 image when the resource is missing or fails to load, so buttons keep
        // their size instead of having no icon.
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }
    
    /**
     * Any look-and-feel error is ignored and the current look and feel stays in use.
     */
    private void aplicarTemaWindows() { try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); SwingUtilities.updateComponentTreeUI(this); } catch (Exception e) { } }
}
